/*
 * Produces RowScope composable content showing the continueAnyway label, which is looked up from
 * AppText during composition.
 */
package ro.alneren.notamea.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private fun ContinueAnywayButtonText(text: AppText): @Composable RowScope.() -> Unit = { Text(text.continueAnyway) }
