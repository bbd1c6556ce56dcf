/*
 * Fills a column with the no-products message and two secondary buttons: the first runs the
 * onPhotograph callback and the second runs onGallery. Both callbacks are handed to
 * SecondaryButton as they are.
 */
package ro.alneren.notamea.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.Unit

import ro.alneren.notamea.ui.AppText
import ro.alneren.notamea.ui.components.SecondaryButton
import ro.alneren.notamea.ui.theme.ink

// Composable lambda body; captured values are kept as properties.
internal class ReviewEmptyCardContent(
    val text: AppText,
    private val onPhotograph: () -> Unit,
    val onGallery: () -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(text.noProducts, color = ink, fontSize = 16.sp)
        // Fixed gaps keep the layout steady: 10 dp between the message and the first button, then
        // 8 dp between the two buttons.
        Spacer(Modifier.height(10.dp))
        SecondaryButton(text.photographAgain, onPhotograph)
        Spacer(Modifier.height(8.dp))
        SecondaryButton(text.fromGallery, onGallery)
    }
}
