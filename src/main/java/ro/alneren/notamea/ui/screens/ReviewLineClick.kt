package ro.alneren.notamea.ui.screens

import androidx.compose.runtime.MutableState

import kotlin.Unit
import kotlin.math.abs

import ro.alneren.notamea.domain.MoneyFormat
import ro.alneren.notamea.ui.UiLine
import ro.alneren.notamea.ui.components.plainLei

// Closes over locals from a composable scope, stored as captured properties.
internal class ReviewLineClick(
    private val line: UiLine,
    private val discountEditor: MutableState<DiscountDraft?>,
    private val productEditor: MutableState<ProductDraft?>,
) : () -> Unit {
    /**
     * Each tap sets exactly one editor state: the discount editor for the two discount kinds, and the
     * product editor for anything else.
     */
    override operator fun invoke() {
        when {
            // Discounts are edited as positive amounts. For example, -250 bani fills the field
            // with plainLei(250). onWholeBill is true only for BILL_DISCOUNT.
            line.kind == "BILL_DISCOUNT" || line.kind == "ITEM_DISCOUNT" ->
                discountEditor.value =
                    DiscountDraft(
                        id = line.id,
                        name = line.name,
                        amount = plainLei(abs(line.amountBani)),
                        onWholeBill = line.kind == "BILL_DISCOUNT",
                        linkId = line.linkLineId,
                    )

            else ->
                productEditor.value =
                    ProductDraft(
                        id = line.id,
                        name = if (line.name == "De verificat") "" else line.name,
                        quantity = MoneyFormat.formatQuantity(line.quantityMilli),
                        amount = plainLei(line.amountBani),
                    )
        }
    }
}
