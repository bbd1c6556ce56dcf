package ro.alneren.notamea.ui

// Referinta de functie catre NotaViewModel.confirmDeleteSession.
internal class DeleteSessionConfirmRef(private val receiver: NotaViewModel) : () -> Unit {
    /**
     * Deletes the session through the view model's confirm step.
     */
    override fun invoke() = receiver.confirmDeleteSession()
}
