/*
 * Returns dismissDialog bound to the passed viewModel, usable wherever a () -> Unit fits.
 */
package ro.alneren.notamea.ui

private fun DismissDialogRefFourth(viewModel: NotaViewModel): () -> Unit = viewModel::dismissDialog
