/*
 * Takes a path string and passes it unchanged to the view model's onCaptured.
 */
package ro.alneren.notamea.ui

internal class OnCapturedRef(private val viewModel: NotaViewModel) : (String) -> Unit {
    override fun invoke(path: String) {
        viewModel.onCaptured(path)
    }
}
