package ro.alneren.notamea.ui

// Referinta de functie catre NotaViewModel.dismissDialog.
internal class NoticeDismissRef(private val receiver: NotaViewModel) : () -> Unit {
    /**
     * Closes the dialog through the view model.
     */
    override fun invoke() = receiver.dismissDialog()
}
