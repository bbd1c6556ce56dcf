package ro.alneren.notamea.ui.screens

import kotlin.Unit

import ro.alneren.notamea.ui.NotaViewModel
import ro.alneren.notamea.ui.UiLine

// Closes over locals from a composable scope, stored as captured properties.
internal class ReviewDeleteClick(
    private val viewModel: NotaViewModel,
    private val line: UiLine,
) : () -> Unit {
    /**
     * This only requests deletion through the view model, passing the line id and its name.
     */
    override operator fun invoke() {
        viewModel.askDeleteLine(line.id, line.name)
    }
}
