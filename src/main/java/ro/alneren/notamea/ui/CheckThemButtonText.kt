/*
 * Returns composable RowScope content that displays the checkThem string from AppText as a Text.
 */
package ro.alneren.notamea.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private fun CheckThemButtonText(text: AppText): @Composable RowScope.() -> Unit = { Text(text.checkThem) }
