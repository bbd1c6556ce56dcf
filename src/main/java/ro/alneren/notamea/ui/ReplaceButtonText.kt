/*
 * Builds a RowScope composable lambda that shows the replace label read from AppText.
 */
package ro.alneren.notamea.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private fun ReplaceButtonText(text: AppText): @Composable RowScope.() -> Unit = { Text(text.replace) }
