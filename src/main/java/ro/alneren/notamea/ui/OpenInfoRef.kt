/*
 * No-argument function object whose each call invokes openInfo on the held view model.
 */
package ro.alneren.notamea.ui

internal class OpenInfoRef(private val viewModel: NotaViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openInfo()
    }
}
