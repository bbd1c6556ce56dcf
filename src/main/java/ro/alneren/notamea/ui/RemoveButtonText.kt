/*
 * Returns RowScope composable content that displays the remove string from AppText inside a Text.
 */
package ro.alneren.notamea.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private fun RemoveButtonText(text: AppText): @Composable RowScope.() -> Unit = { Text(text.remove) }
