/*
 * Wraps the acceptCalculated label from AppText in a RowScope composable lambda for button
 * content.
 */
package ro.alneren.notamea.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private fun AcceptCalculatedButtonText(text: AppText): @Composable RowScope.() -> Unit = { Text(text.acceptCalculated) }
