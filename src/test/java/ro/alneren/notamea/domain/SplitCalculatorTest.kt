/*
 * Checks SplitCalculator.calculate on hand-built bills, with money in bani and quantities in
 * milli, 1000 being one piece. split passes the people in reverse order, and the result still
 * lists Ana, Bogdan, Cris. The tests cover shared lines and pieces, item and bill discounts, and
 * percent or fixed tips beside a printed tip, each with exact per-person totals.
 */
package ro.alneren.notamea.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SplitCalculatorTest {
    private val ana = CalcPerson(1, "Ana", 0)
    private val bogdan = CalcPerson(2, "Bogdan", 1)
    private val cris = CalcPerson(3, "Cris", 2)

    private fun product(id: Long, name: String, quantityMilli: Long, amountBani: Long) =
        CalcLine(id, name, quantityMilli, amountBani, CalcKind.PRODUCT)

    private fun split(lines: List<CalcLine>, assignments: List<CalcAssignment>, tip: TipSpec = TipSpec()) =
        SplitCalculator.calculate(SplitInput(lines, listOf(cris, bogdan, ana), assignments, tip))

    /** Guards splitting products: a shared line in equal parts, pieces by count, and what nobody took. */
    @Test fun sharedLinePiecesAndLeftover() {
        val result = split(
            listOf(product(10, "Pizza", 1000, 4000), product(11, "Bere", 3000, 2700), product(12, "Apa", 1000, 500)),
            listOf(
                CalcAssignment(10, 1, shared = true), CalcAssignment(10, 2, shared = true), CalcAssignment(10, 3, shared = true),
                CalcAssignment(11, 1, 1000), CalcAssignment(11, 2, 1000),
            ),
        )

        assertEquals(listOf("Ana", "Bogdan", "Cris"), result.people.map { it.name })
        // Pizza's 4000 in three shares gives 1334, 1333 and 1333, with the extra ban going to Ana.
        // Each Bere piece is 2700 / 3 = 900, so Ana has 1334 + 900 = 2234, Bogdan 2233 and Cris
        // 1333.
        assertEquals(listOf(2234L, 2233L, 1333L), result.people.map { it.totalBani })
        assertEquals(PersonItem(10, "Pizza", 0, true, 3, 1334), result.people[0].items[0])
        assertEquals(PersonItem(11, "Bere", 1000, false, 1, 900), result.people[1].items[1])
        // One Bere piece (900) and the Apa (500) went to nobody.
        assertEquals(
            listOf(UnassignedItem(11, "Bere", 1000, 900), UnassignedItem(12, "Apa", 1000, 500)),
            result.unassigned,
        )
        assertEquals(5800L, result.assignedBani)
        assertEquals(7200L, result.productsNetBani)
        // The group total counts only what was assigned, 5800, not the 7200 net of all products.
        assertEquals(5800L, result.groupTotalBani)
    }

    /** Guards discounts: an item discount comes off its product, a bill discount is spread by what remains. */
    @Test fun itemAndBillDiscounts() {
        val lines = listOf(
            product(10, "Pizza", 1000, 5000), product(11, "Paste", 1000, 3000), product(12, "Supa", 1000, 1000),
            CalcLine(20, "Reducere pizza", 1000, -1000, CalcKind.ITEM_DISCOUNT, linkId = 10),
            CalcLine(21, "Supa gratis", 1000, -1500, CalcKind.ITEM_DISCOUNT, linkId = 12),
            CalcLine(22, "Reducere", 1000, -1200, CalcKind.BILL_DISCOUNT),
        )
        val result = split(lines, listOf(CalcAssignment(10, 1, 1000), CalcAssignment(11, 2, 1000), CalcAssignment(12, 3, 1000)))

        // Supa's −1500 exceeds its 1000, leaving 0 and 500 over. That 500 plus the 1200 bill
        // discount makes 1700, which spread 4000 : 3000 gives 971 and 729. So Ana owes 4000 − 971
        // = 3029 and Bogdan 3000 − 729 = 2271.
        assertEquals(listOf(3029L, 2271L, 0L), result.people.map { it.totalBani })
        assertEquals(9000L - 1000 - 1500 - 1200, result.productsNetBani)
        assertEquals(result.productsNetBani, result.groupTotalBani)
    }

    /** Guards the tip: a percent or fixed tip beside the printed one, shared by what each owes, none on leftovers. */
    @Test fun percentAndFixedTipBesidePrintedTip() {
        val lines = listOf(product(10, "Friptura", 1000, 3000), product(11, "Salata", 1000, 1500), product(12, "Apa", 1000, 505))
        val assignments = listOf(CalcAssignment(10, 1, 1000), CalcAssignment(11, 2, 1000))

        val percent = split(lines, assignments, TipSpec(TipMode.PERCENT, percentBasisPoints = 1000, printedTipBani = 1000))
        // 10% of all 5005 bani of products, Apa included, is 500.5, rounded up to 501.
        assertEquals(501L, percent.extraTipBani)
        assertTrue(percent.extraTipIsSupplementary)
        // Both tips are split by what each person owes, 3000 : 1500. The printed 1000 becomes 667
        // and 333, the extra 501 becomes 334 and 167, and Cris gets none.
        assertEquals(listOf(667L, 333L, 0L), percent.people.map { it.printedTipBani })
        assertEquals(listOf(334L, 167L, 0L), percent.people.map { it.extraTipBani })
        // Ana owes 3000 + 667 + 334 = 4001 and Bogdan 1500 + 333 + 167 = 2000.
        assertEquals(listOf(4001L, 2000L, 0L), percent.people.map { it.totalBani })
        assertEquals(4500L + 1000 + 501, percent.groupTotalBani)

        val fixed = split(lines, assignments, TipSpec(TipMode.FIXED, percentBasisPoints = 1000, fixedBani = 1001))
        assertFalse(fixed.extraTipIsSupplementary)
        // In FIXED mode the percent is ignored and no tip is printed, so 1001 splits into 667 and
        // 334, giving 3667 and 1834.
        assertEquals(listOf(3667L, 1834L, 0L), fixed.people.map { it.totalBani })
        assertEquals(4500L + 1001, fixed.groupTotalBani)
    }
}
