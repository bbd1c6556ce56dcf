package ro.alneren.notamea.ui

// Reference events for confirmations
private fun ConfirmDeleteLineRef(viewModel: NotaViewModel): () -> Unit = viewModel::confirmDeleteLine
