/*
 * Exposes viewModel.dismissDialog as a plain callback bound to that viewModel instance.
 */
package ro.alneren.notamea.ui

private fun DismissDialogRefThird(viewModel: NotaViewModel): () -> Unit = viewModel::dismissDialog
