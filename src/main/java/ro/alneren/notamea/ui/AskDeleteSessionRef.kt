/*
 * Function object holding a NotaViewModel; each invocation forwards to askDeleteSession with no
 * arguments.
 */
package ro.alneren.notamea.ui

internal class AskDeleteSessionRef(private val viewModel: NotaViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.askDeleteSession()
    }
}
