/*
 * Result of a split: per-person breakdowns, tip parts and totals in bani, plus any items still
 * unassigned.
 */
package ro.alneren.notamea.domain

data class SplitResult(
    val people: List<PersonBreakdown>,
    val productsNetBani: Long,
    val printedTipBani: Long,
    val extraTipBani: Long,
    val extraTipIsSupplementary: Boolean,
    val groupTotalBani: Long,
    val assignedBani: Long,
    val unassigned: List<UnassignedItem>,
)
