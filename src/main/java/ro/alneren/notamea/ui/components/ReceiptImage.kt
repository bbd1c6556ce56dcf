package ro.alneren.notamea.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ro.alneren.notamea.ui.theme.greenDark

/**
 * Held as a single top-level lambda shared by all callers; tint stays greenDark whatever the
 * theme.
 */
internal val lambda1: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Search,
        contentDescription = "M\u0103re\u0219te fotografia",
        tint = greenDark,
    )
}
