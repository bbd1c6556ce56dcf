package ro.alneren.notamea.ui

import java.io.File

// Pastreaza poza de la path prin photos.persist.
internal class PendingPhotoPersist(private val model: NotaViewModel, private val path: String) {
    /**
     * Only wraps the path in a File; nothing here checks that it exists.
     */
    suspend operator fun invoke() = model.photos.persist(File(path))
}
