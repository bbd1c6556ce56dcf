package ro.alneren.notamea.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ro.alneren.notamea.ui.AppText
import ro.alneren.notamea.ui.theme.greenDark

// Label of the button that opens the printed-totals editor.
internal class ReviewCorrectPrintedLabel(
    val text: AppText,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(text.correctPrinted, color = greenDark)
    }
}
