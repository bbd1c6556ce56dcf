package ro.alneren.notamea.domain

/** A single OCR token with text and an axis-aligned box. */
data class OcrToken(
    val text: String,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
)
