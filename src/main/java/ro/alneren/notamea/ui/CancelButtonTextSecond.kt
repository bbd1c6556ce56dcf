/*
 * Builds a RowScope composable lambda whose Text shows text.cancel from the given AppText.
 */
package ro.alneren.notamea.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private fun CancelButtonTextSecond(text: AppText): @Composable RowScope.() -> Unit = { Text(text.cancel) }
