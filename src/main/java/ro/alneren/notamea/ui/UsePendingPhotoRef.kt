/*
 * No-argument function object whose each call invokes usePendingPhoto on the held view model.
 */
package ro.alneren.notamea.ui

internal class UsePendingPhotoRef(private val viewModel: NotaViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.usePendingPhoto()
    }
}
