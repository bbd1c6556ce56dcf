/*
 * Returns a bound reference, so invoking it runs acceptCalculatedTotal on that viewModel.
 */
package ro.alneren.notamea.ui

private fun AcceptCalculatedTotalRef(viewModel: NotaViewModel): () -> Unit = viewModel::acceptCalculatedTotal
