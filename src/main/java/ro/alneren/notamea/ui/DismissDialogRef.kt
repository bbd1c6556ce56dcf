/*
 * Bound reference: calling the result runs dismissDialog on this particular viewModel.
 */
package ro.alneren.notamea.ui

private fun DismissDialogRef(viewModel: NotaViewModel): () -> Unit = viewModel::dismissDialog
