/*
 * Renders AppText's delete label as button content; the RowScope receiver lets it fill a row-based
 * content slot.
 */
package ro.alneren.notamea.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Continutul butonului: textul "delete".
internal class DeleteSessionDeleteText(private val text: AppText) {
    @Composable
    operator fun RowScope.invoke() {
        Text(text.delete)
    }
}
