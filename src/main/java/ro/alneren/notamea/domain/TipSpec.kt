/*
 * Requested tip settings: a mode, a percentage in basis points, a fixed amount, and the printed
 * tip in bani.
 */
package ro.alneren.notamea.domain

data class TipSpec(
    val mode: TipMode = TipMode.PERCENT,
    /** Procent × 100 (ex: 1000 = 10.00%). */
    val percentBasisPoints: Int = 0,
    val fixedBani: Long = 0L,
    val printedTipBani: Long = 0L,
)
