package ro.alneren.notamea.ui

// Scaneaza poza de la path si intoarce textul recunoscut.
internal class OcrTokensLoader(private val model: NotaViewModel, private val path: String) {
    /**
     * Raw scanner output; an empty result is returned as is.
     */
    suspend operator fun invoke() = model.scanner.scan(path)
}
