package ro.alneren.notamea.domain

/**
 * What the scanner entry screen shows. All entry actions stay visible; a note is shown when the
 * camera permission is not granted.
 */
object FlowPolicy {

    data class EntryActions(
        val showCamera: Boolean,
        val showGallery: Boolean,
        val showManual: Boolean,
        val showDeniedNote: Boolean,
    )

    /**
     * Camera stays visible even without permission; only the denied note depends on the grant.
     */
    fun entryActions(cameraPermissionGranted: Boolean): EntryActions = EntryActions(
        showCamera = true,
        showGallery = true,
        showManual = true,
        showDeniedNote = !cameraPermissionGranted,
    )

    /** Replacing an unfinished session needs confirmation. */
    fun shouldConfirmReplace(hasUnfinishedSession: Boolean): Boolean = hasUnfinishedSession

    /**
     * Only exactly zero counts as an empty scan; a negative count returns false.
     */
    fun needsRetakeOrManual(productCount: Int): Boolean = productCount == 0

    /** A cancelled gallery/camera import keeps the current session. */
    fun keepSessionOnCancelledImport(): Boolean = true
}
