/*
 * Binds confirmDeletePerson to the given viewModel as a callback with no parameters.
 */
package ro.alneren.notamea.ui

private fun ConfirmDeletePersonRef(viewModel: NotaViewModel): () -> Unit = viewModel::confirmDeletePerson
