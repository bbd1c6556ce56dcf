/*
 * Draws the add-product label inside a row supplied by the caller: an Add icon followed by the
 * addProduct string, both tinted greenDark.
 */
package ro.alneren.notamea.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ro.alneren.notamea.ui.AppText
import ro.alneren.notamea.ui.theme.greenDark

// Composable lambda body; captured values are kept as properties.
internal class ReviewAddProductLabel(
    val text: AppText,
) {
    @Composable
    operator fun RowScope.invoke() {
        // The icon sits next to text that already names the action, so contentDescription is null
        // and accessibility services read only the Text beside it.
        Icon(Icons.Outlined.Add, contentDescription = null, tint = greenDark)
        Text(text.addProduct, color = greenDark)
    }
}
