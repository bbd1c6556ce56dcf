package ro.alneren.notamea.domain

/**
 * The parser's output: the parsed lines plus the printed totals.
 */
data class ParsedReceipt(
    val lines: List<ParsedLine>,
    val subtotalBani: Long?,
    val totalBani: Long?,
    val printedTipBani: Long?,
) {
    /** Lines that count as real products the user expects (includes AMBIGUOUS). */
    val productCount: Int get() =
        lines.count { it.kind == ParsedKind.PRODUCT || it.kind == ParsedKind.AMBIGUOUS }
}
