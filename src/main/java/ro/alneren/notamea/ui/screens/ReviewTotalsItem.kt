/*
 * Places the totals card as one lazy list item. It picks a compact CreamCard when there is no
 * difference text, and it passes state, text and printedEditor on to ReviewTotalsCardContent.
 */
package ro.alneren.notamea.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ro.alneren.notamea.ui.AppText
import ro.alneren.notamea.ui.NotaUiState
import ro.alneren.notamea.ui.components.CreamCard

// Composable lambda body; captured values are kept as properties.
internal class ReviewTotalsItem(
    private val state: NotaUiState,
    val text: AppText,
    private val printedEditor: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // compact follows differenceText: a non-null difference adds the banner inside the card,
        // so compact is then false.
        CreamCard(compact = state.differenceText == null) {
            with(ReviewTotalsCardContent(
                text = text,
                state = state,
                printedEditor = printedEditor,
            )) { invoke() }
        }
    }
}
