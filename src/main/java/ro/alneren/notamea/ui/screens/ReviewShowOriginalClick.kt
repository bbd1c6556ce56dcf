package ro.alneren.notamea.ui.screens

import androidx.compose.runtime.MutableState

import kotlin.Unit

import ro.alneren.notamea.ui.UiLine

// Closes over locals from a composable scope, stored as captured properties.
internal class ReviewShowOriginalClick(
    private val line: UiLine,
    private val originalText: MutableState<String?>,
) : () -> Unit {
    /**
     * A null originalText sets the state back to null rather than to empty text.
     */
    override operator fun invoke() {
        originalText.value = line.originalText
    }
}
