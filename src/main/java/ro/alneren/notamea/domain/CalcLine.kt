package ro.alneren.notamea.domain

/** A bill line: quantity in milli-units (e.g. 1700 = 1.7 units), amount in bani. */
data class CalcLine(
    val id: Long,
    val name: String,
    val quantityMilli: Long,
    val amountBani: Long,
    val kind: CalcKind,
    val linkId: Long? = null,
)
