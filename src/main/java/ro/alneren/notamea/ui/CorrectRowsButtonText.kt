/*
 * Yields a RowScope composable lambda that renders the correctRows string from AppText.
 */
package ro.alneren.notamea.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private fun CorrectRowsButtonText(text: AppText): @Composable RowScope.() -> Unit = { Text(text.correctRows) }
