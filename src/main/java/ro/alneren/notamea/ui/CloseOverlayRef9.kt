/*
 * Same forwarding as CloseOverlayRef3: each invocation calls the view model's closeOverlay.
 */
package ro.alneren.notamea.ui

internal class CloseOverlayRef9(private val viewModel: NotaViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closeOverlay()
    }
}
