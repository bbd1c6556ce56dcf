package ro.alneren.notamea.ui

import android.net.Uri

// Copiaza poza de la uri prin photos.copyFromUri.
internal class StoredPhotoCopy(private val model: NotaViewModel, private val uri: Uri) {
    /**
     * Copies through importContext; the result is returned from copyFromUri unchanged.
     */
    suspend operator fun invoke() = model.photos.copyFromUri(model.importContext, uri)
}
