/*
 * Wraps viewModel::dismissDialog as a callback with no arguments, tied to that instance.
 */
package ro.alneren.notamea.ui

private fun DismissDialogRefFifth(viewModel: NotaViewModel): () -> Unit = viewModel::dismissDialog
