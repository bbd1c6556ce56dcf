package ro.alneren.notamea.ui

// Referinta de functie catre NotaViewModel.dismissDialog.
internal class DeleteSessionDismissRef(private val receiver: NotaViewModel) : () -> Unit {
    /**
     * Closes this dialog through the view model's dismissDialog.
     */
    override fun invoke() = receiver.dismissDialog()
}
