package ro.alneren.notamea.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ro.alneren.notamea.ui.AppText
import ro.alneren.notamea.ui.theme.greenDark

// Composable lambda body; captured values are kept as properties.
internal class ReviewAddDiscountLabel(
    val text: AppText,
) {
    @Composable
    operator fun RowScope.invoke() {
        // This label is text only, with no icon, but uses the same greenDark tint as the
        // add-product label.
        Text(text.addDiscount, color = greenDark)
    }
}
