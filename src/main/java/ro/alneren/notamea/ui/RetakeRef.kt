/*
 * Function object that forwards each invocation to the held view model's retake method.
 */
package ro.alneren.notamea.ui

internal class RetakeRef(private val viewModel: NotaViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.retake()
    }
}
