package ro.alneren.notamea.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ReceiptParserTest {
    /** One token per printed word, boxed as a recognizer boxes a monospaced receipt photo. */
    private fun tokens(receipt: String) = receipt.trimIndent().lines().flatMapIndexed { row, line ->
        Regex("\\S+").findAll(line).map {
            val left = 30 + it.range.first * 14
            val top = 60 + row * 38 + it.range.first % 4
            OcrToken(it.value, left, top, left + it.value.length * 14, top + 28)
        }.toList()
    }

    private fun read(receipt: String) = ReceiptParser.parse(tokens(receipt))

    private fun ParsedReceipt.summary() = lines.map { listOf(it.name, it.quantityMilli, it.amountBani, it.kind, it.linkedProductIndex) }

    /** Guards reading a photographed fiscal receipt: products with their quantities, a product discount, and the printed totals and tip. */
    @Test fun readsRomanianFiscalReceipt() {
        val parsed = read(
            """
                  S.C. BISTRO CENTRAL S.R.L.
               Str. Lipscani nr. 12, Bucuresti
                      CIF: RO12345678
            PIZZA QUATTRO FORMAGGI          38,50 B
            LIMONADA MENTA                  17,00 B
              2.000 BUC x 8,50
            CIORBA DE BURTA                 21,00 B
            REDUCERE CIORBA                 -5,00 B
            SUBTOTAL                        71,50
            BACSIS                           7,00
            TOTAL                           78,50
            CARD                            78,50
            TOTAL TVA                        5,90
            TVA B 9,00%                      5,90
            BON FISCAL NR. 0427    12.05.2024 20:31
            """,
        )

        assertEquals(
            listOf(
                listOf("PIZZA QUATTRO FORMAGGI", 1000L, 3850L, ParsedKind.PRODUCT, null),
                listOf("LIMONADA MENTA", 2000L, 1700L, ParsedKind.PRODUCT, null),
                listOf("CIORBA DE BURTA", 1000L, 2100L, ParsedKind.PRODUCT, null),
                listOf("REDUCERE CIORBA", 1000L, -500L, ParsedKind.ITEM_DISCOUNT, 2),
            ),
            parsed.summary(),
        )
        assertTrue(parsed.lines.none { it.needsReview })
        assertEquals(listOf(7150L, 7850L, 700L), listOf(parsed.subtotalBani, parsed.totalBani, parsed.printedTipBani))
    }

    /** Guards the other layouts: a quantity in front of the name, a bill-wide discount, a two-word subtotal, cash and change. */
    @Test fun readsQuantityUnderProductAndBillDiscount() {
        val parsed = read(
            """
            NOTA DE PLATA  MASA 4
            3 x Papanasi                    54,00
            DISCOUNT 10%                    -5,40
            SUB TOTAL                       48,60
            TOTAL                           48,60
            NUMERAR                         50,00
            REST                             1,40
            """,
        )

        assertEquals(
            listOf(
                listOf("Papanasi", 3000L, 5400L, ParsedKind.PRODUCT, null),
                listOf("DISCOUNT 10", 1000L, -540L, ParsedKind.BILL_DISCOUNT, null),
            ),
            parsed.summary(),
        )
        assertEquals(listOf(4860L, 4860L), listOf(parsed.subtotalBani, parsed.totalBani))
    }

    /** Guards line totals from quantity and unit price: half a ban rounds up, a negative unit too. */
    @Test fun quantityTimesUnitRoundsHalfUp() {
        assertEquals(listOf(1L, 0L, -500L, -1L), listOf(
            MoneyFormat.qtyTimesUnit(500, 1), MoneyFormat.qtyTimesUnit(500, -1),
            MoneyFormat.qtyTimesUnit(1000, -500), MoneyFormat.qtyTimesUnit(1000, -1),
        ))
    }
}
