package ro.alneren.notamea.ui

/**
 * Quantities and amounts are Long, so sums and equality checks carry no floating-point rounding.
 */
data class UiLine(
    val id: Long, val name: String, val quantityMilli: Long, val amountBani: Long, val kind: String,
    val needsReview: Boolean, val originalText: String, val linkLineId: Long?, val linkName: String?,
    val remainingMilli: Long, val activeQuantityMilli: Long, val sharedNames: String?, val holderLabel: String,
    /** True if the line's quantity is a whole number of pieces. */
    val integerPieces: Boolean, val assignable: Boolean,
    val struck: Boolean = false,
    /** The selected person while they hold pieces of the line, named in "Ales de …" and "pentru …". */
    val assignedPersonId: Long? = null,
)
