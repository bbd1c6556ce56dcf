package ro.alneren.notamea.domain

import kotlin.math.abs

/**
 * Money & quantity formatting/parsing. Amounts are exact integer bani; quantities are integer
 * milli. Displayed with Romanian conventions: "," as the decimal separator and "." as the
 * thousands separator, e.g. "1.429,90".
 */
object MoneyFormat {

    /** 123456 -> "1.234,56 lei". Always shows two decimals. */
    fun formatLei(bani: Long): String {
        val sign = if (bani < 0) "-" else ""
        val abs = abs(bani)
        val whole = abs / 100
        // Padding keeps 5 bani as ",05" rather than ",5".
        val frac = (abs % 100).toString().padStart(2, '0')
        return "$sign${groupThousands(whole)},$frac lei"
    }

    /** 1500 -> "1,5" ; 1000 -> "1" ; 750 -> "0,75". Strips trailing zeros. */
    fun formatQuantity(milli: Long): String {
        val sign = if (milli < 0) "-" else ""
        val abs = abs(milli)
        val whole = abs / 1000
        val frac = abs % 1000
        return if (frac == 0L) {
            "$sign$whole"
        } else {
            "$sign$whole,${frac.toString().padStart(3, '0').trimEnd('0')}"
        }
    }

    /**
     * Parse a user-entered Romanian money string ("1.429,90", "1429,9", "-12", "7", "62,5") into
     * bani. Returns null for anything unparseable so the UI can flag it rather than guess.
     */
    fun parseLeiToBani(raw: String): Long? {
        val s = raw.trim()
            .replace("\u00a0", "")
            .replace(" ", "")
            .replace(Regex("(?i)lei|ron"), "")
        if (s.isEmpty() || s == "-" || s == "+") return null
        // guard: date-like text is not a money amount
        if (Regex("\\d{1,2}[./]\\d{1,2}[./]\\d{2,4}").containsMatchIn(s)) return null
        val negative = s.startsWith("-")
        val body = s.removePrefix("-").removePrefix("+")
        val value = parsePositive(body) ?: return null
        // The cap is checked on the magnitude, so the lowest accepted amount is -MAX_BANI.
        if (value > MAX_BANI) return null
        return if (negative) -value else value
    }

    /**
     * Parse a user-entered quantity ("2", "1,5", "0,75") into milli. Returns null if unparseable,
     * non-positive or above [MAX_QUANTITY_MILLI].
     */
    fun parseQuantityMilli(raw: String): Long? {
        // "." is treated as a decimal comma, not grouping: "1.000" parses as 1, not a thousand.
        val s = raw.trim().replace(" ", "").replace(".", ",")
        if (s.isEmpty()) return null
        val parts = s.split(",")
        val milli = when (parts.size) {
            // A leading minus parses here but the final range check rejects it.
            1 -> (parts[0].toLongOrNull() ?: return null) * 1000
            2 -> {
                // At most three decimals fit in milli; "1,2345" and "1," are rejected.
                if (parts[1].isEmpty() || parts[1].length > 3) return null
                val whole = parts[0].toLongOrNull() ?: return null
                val frac = parts[1].padEnd(3, '0').toLongOrNull() ?: return null
                whole * 1000 + if (parts[0].startsWith("-")) -frac else frac
            }
            else -> return null
        }
        return if (milli <= 0L || milli > MAX_QUANTITY_MILLI) null else milli
    }

    /** Round-half-up line total = qty × unit, both milli & bani -> bani. */
    fun qtyTimesUnit(quantityMilli: Long, unitBani: Long): Long =
        Math.floorDiv(quantityMilli * unitBani + 500, 1000L)

    private fun parsePositive(body: String): Long? {
        // "1.429,90" -> 142990 ; "1429,9" -> 142990 (a single decimal digit means tens of bani)
        val largeOk = Regex("^(\\d{1,3}(?:\\.\\d{3})+),(\\d{2})$").matchEntire(body)
        if (largeOk != null) {
            val whole = largeOk.groupValues[1].replace(".", "").toLongOrNull() ?: return null
            val frac = largeOk.groupValues[2].toLongOrNull() ?: return null
            return whole * 100 + frac
        }
        val commaTwo = Regex("^(\\d+),(\\d{1,2})$").matchEntire(body)
        if (commaTwo != null) {
            val whole = commaTwo.groupValues[1].toLongOrNull() ?: return null
            val frac = commaTwo.groupValues[2].padEnd(2, '0').toLongOrNull() ?: return null
            return whole * 100 + frac
        }
        // A dot with exactly two digits is a decimal point ("12.50" -> 1250); "1.234" without a
        // comma matches nothing.
        val dotTwo = Regex("^(\\d+)\\.(\\d{2})$").matchEntire(body)
        if (dotTwo != null) {
            val whole = dotTwo.groupValues[1].toLongOrNull() ?: return null
            val frac = dotTwo.groupValues[2].toLongOrNull() ?: return null
            return whole * 100 + frac
        }
        val integer = Regex("^(\\d+)$").matchEntire(body)
        if (integer != null) {
            val whole = integer.groupValues[1].toLongOrNull() ?: return null
            return whole * 100
        }
        return null
    }

    /**
     * 1234567 -> "1.234.567"; digits are grouped from the right.
     */
    private fun groupThousands(whole: Long): String {
        val digits = whole.toString()
        val sb = StringBuilder()
        digits.reversed().forEachIndexed { i, c ->
            if (i > 0 && i % 3 == 0) sb.append('.')
            sb.append(c)
        }
        return sb.reverse().toString()
    }

    const val MAX_NAME_LENGTH: Int = 120

    /** Cap on quantity to keep milli math far from Long overflow. */
    const val MAX_QUANTITY_MILLI: Long = 999_000L

    /**
     * Cap on any single parsed money amount: 100,000 lei. Keeps the exact arithmetic far from
     * the Long boundary.
     */
    const val MAX_BANI: Long = 10_000_000L
}
