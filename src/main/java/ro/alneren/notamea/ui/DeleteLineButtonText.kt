/*
 * Returns RowScope composable content whose Text shows the delete string from AppText.
 */
package ro.alneren.notamea.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private fun DeleteLineButtonText(text: AppText): @Composable RowScope.() -> Unit = { Text(text.delete) }
