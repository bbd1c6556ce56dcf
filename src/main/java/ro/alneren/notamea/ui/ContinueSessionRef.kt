/*
 * Function object whose each invocation calls continueSession on its held NotaViewModel.
 */
package ro.alneren.notamea.ui

internal class ContinueSessionRef(private val viewModel: NotaViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.continueSession()
    }
}
