/*
 * No-argument function object that forwards each call to the held view model's closeOverlay.
 */
package ro.alneren.notamea.ui

internal class CloseOverlayRef3(private val viewModel: NotaViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closeOverlay()
    }
}
