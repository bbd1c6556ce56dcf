/*
 * Builds a RowScope composable lambda that shows the cancel string taken from AppText.
 */
package ro.alneren.notamea.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private fun CancelButtonText(text: AppText): @Composable RowScope.() -> Unit = { Text(text.cancel) }
