/*
 * Builds plain-text messages from split data: a shareable summary with one line per person and the
 * group total, and a bulleted list of the items still unassigned.
 */
package ro.alneren.notamea.domain

/** Text partajabil și mesaj agregat pentru unassigned. */
object SplitText {
    fun shareMessage(result: SplitResult, english: Boolean = false): String {
        val lines = mutableListOf("NotaMea")
        result.people.forEach { p ->
            lines += "${p.name}: ${MoneyFormat.formatLei(p.totalBani)}"
        }
        lines += "Total: ${MoneyFormat.formatLei(result.groupTotalBani)}"
        return lines.joinToString("\n")
    }

    fun unassignedMessage(items: List<UnassignedItem>, english: Boolean = false): String {
        // With no items the result is an empty string, not a lone header.
        if (items.isEmpty()) return ""
        val header = if (english) "Still unassigned:" else "Au rămas neatribuite:"
        val body = items.joinToString("\n") { u ->
            val qtyPart = if (u.quantityMilli % 1000L == 0L) {
                val n = u.quantityMilli / 1000
                if (english) "${n} pieces" else "${n} bucăți"
            } else {
                MoneyFormat.formatQuantity(u.quantityMilli)
            }
            "• ${u.name}: ${qtyPart}, ${MoneyFormat.formatLei(u.amountBani)}"
        }
        return "$header\n$body"
    }
}
