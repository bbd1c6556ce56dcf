/*
 * A line left unassigned: its quantity in thousandths and its amount in bani.
 */
package ro.alneren.notamea.domain

data class UnassignedItem(
    val lineId: Long,
    val name: String,
    val quantityMilli: Long,
    val amountBani: Long,
)
