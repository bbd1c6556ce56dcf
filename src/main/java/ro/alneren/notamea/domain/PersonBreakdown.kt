/*
 * Holds one person's items and their subtotal, printed tip, extra tip and total, in bani.
 */
package ro.alneren.notamea.domain

data class PersonBreakdown(
    val personId: Long,
    val name: String,
    val order: Int,
    val items: List<PersonItem>,
    val subtotalBani: Long,
    val printedTipBani: Long,
    val extraTipBani: Long,
    val totalBani: Long,
)
