/*
 * Puts the empty-state content inside a CreamCard so that it fills one item of a lazy list. The
 * text and both callbacks pass through unchanged.
 */
package ro.alneren.notamea.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import kotlin.Unit

import ro.alneren.notamea.ui.AppText
import ro.alneren.notamea.ui.components.CreamCard

// Composable lambda body; captured values are kept as properties.
internal class ReviewEmptyItem(
    val text: AppText,
    private val onPhotograph: () -> Unit,
    val onGallery: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        CreamCard {
            // A new ReviewEmptyCardContent is built on each recomposition. Its ColumnScope
            // extension is then run with the card's content scope as receiver.
            with(ReviewEmptyCardContent(
                text = text,
                onPhotograph = onPhotograph,
                onGallery = onGallery,
            )) { invoke() }
        }
    }
}
