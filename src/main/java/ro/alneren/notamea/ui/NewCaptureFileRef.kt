/*
 * Supplies Files on demand: each invocation returns whatever the view model's newCaptureFile
 * returns.
 */
package ro.alneren.notamea.ui

import java.io.File

internal class NewCaptureFileRef(private val viewModel: NotaViewModel) : () -> File {
    override fun invoke(): File = viewModel.newCaptureFile()
}
