package ro.alneren.notamea.domain

/**
 * One receipt line as it appears in a single person's breakdown.
 */
data class PersonItem(
    val lineId: Long,
    val name: String,
    val quantityMilli: Long,
    val shared: Boolean,
    val shareCount: Int,
    val amountBani: Long, // cota acestei persoane pentru acest articol
)
