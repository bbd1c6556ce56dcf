package ro.alneren.notamea.domain

/** One OCR'd line classified best-effort. */
data class ParsedLine(
    val name: String,
    val quantityMilli: Long,
    val amountBani: Long,
    val kind: ParsedKind,
    val needsReview: Boolean,
    val originalText: String,
    val linkedProductIndex: Int? = null,
)
