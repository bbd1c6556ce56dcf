package ro.alneren.notamea.domain

import kotlin.math.abs

/**
 * Checks the printed bill total against the calculated one.
 */
object BillCheck {

    /**
     * What the printed total is compared to: the net product sum plus the printed tip,
     * a negative tip counting as zero.
     */
    fun compareTotal(productsNetBani: Long, printedTipBani: Long): Long =
        productsNetBani + printedTipBani.coerceAtLeast(0)

    /** printed − comparable total. Positive: something is missing; zero: reconciled. */
    fun difference(printedTotalBani: Long?, compareTotalBani: Long): Long? =
        printedTotalBani?.let { it - compareTotalBani }

    /** Every line is kept, whatever the difference. */
    fun <T> linesAfterDifference(lines: List<T>, differenceBani: Long?): List<T> = lines

    /**
     * The line under the total, or null when there is no difference.
     * English when [english] is set, Romanian otherwise.
     */
    fun differenceMessage(differenceBani: Long?, english: Boolean = false): String? {
        // Null and zero both mean nothing to report, so no line is shown.
        if (differenceBani == null || differenceBani == 0L) return null
        // The sign picks the wording, so only the magnitude is formatted.
        val lei = MoneyFormat.formatLei(abs(differenceBani))
        return if (english) {
            // Positive means printed exceeds calculated: printed 5000, calculated 4800 gives 200
            // bani still to check.
            if (differenceBani > 0) "$lei still to check" else "The calculated total is higher by $lei"
        } else {
            if (differenceBani > 0) "Mai sunt $lei de verificat" else "Totalul calculat este mai mare cu $lei"
        }
    }
}
