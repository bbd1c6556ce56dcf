/*
 * Gives a () -> Unit that forwards to dismissDialog on the supplied viewModel.
 */
package ro.alneren.notamea.ui

private fun DismissDialogRefSecond(viewModel: NotaViewModel): () -> Unit = viewModel::dismissDialog
