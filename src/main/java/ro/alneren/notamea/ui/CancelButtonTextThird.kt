/*
 * Returns a RowScope composable lambda that renders text.cancel, read each time the lambda
 * composes.
 */
package ro.alneren.notamea.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private fun CancelButtonTextThird(text: AppText): @Composable RowScope.() -> Unit = { Text(text.cancel) }
