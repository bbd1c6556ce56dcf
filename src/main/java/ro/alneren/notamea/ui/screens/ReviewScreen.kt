/*
 * Shows the parsed receipt lines from NotaUiState as editable cards and lets the user add or
 * change products and discounts and type the printed totals through dialogs. The screen keeps
 * nullable draft state, and each non-null draft shows its dialog. Saves go to NotaViewModel with a
 * callback: a null error clears the draft and closes the dialog, while an error message rebuilds
 * the draft with the typed values and that message. The dialogs remember their fields keyed on the
 * draft id and error, so a returned error starts a fresh field state from the copied draft.
 */
package ro.alneren.notamea.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import ro.alneren.notamea.domain.MoneyFormat
import ro.alneren.notamea.ui.AppText
import ro.alneren.notamea.ui.LocalAppText
import ro.alneren.notamea.ui.NotaUiState
import ro.alneren.notamea.ui.NotaViewModel
import ro.alneren.notamea.ui.UiLine
import ro.alneren.notamea.ui.components.CreamCard
import ro.alneren.notamea.ui.components.PrimaryButton
import ro.alneren.notamea.ui.components.PriceText
import ro.alneren.notamea.ui.components.ReceiptImage
import ro.alneren.notamea.ui.components.plainLei
import ro.alneren.notamea.ui.theme.danger
import ro.alneren.notamea.ui.theme.greenDark
import ro.alneren.notamea.ui.theme.ink
import ro.alneren.notamea.ui.theme.inkMuted

/**
 * Only this screen composable is public; every other composable here is private to it, and the two
 * draft classes are internal.
 */
@Composable
fun ReviewScreen(
    state: NotaUiState,
    viewModel: NotaViewModel,
    onPhotograph: () -> Unit,
    onGallery: () -> Unit,
) {
    val text = LocalAppText.current
    // Null means no product dialog is open; a non-null draft with a null id adds a line, and one
    // with an id edits that line.
    var productDraft by remember { mutableStateOf<ProductDraft?>(null) }
    var discountDraft by remember { mutableStateOf<DiscountDraft?>(null) }
    // Kept as a MutableState object rather than only a delegate so the same state can be handed to
    // ReviewTotalsItem while this screen reads and writes it through the delegate on the next
    // line.
    val printedEditor = remember { mutableStateOf(false) }
    var printedDialog by printedEditor
    // Holds the raw receipt text of the line whose original was asked for; non-null shows the
    // read-only dialog at the end of this function.
    var originalText by remember { mutableStateOf<String?>(null) }

    // The list takes the remaining height through weight, so the continue button stays below it
    // instead of scrolling away.
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(top = 8.dp),
        ) {
            // Navigation back is left entirely to the view model.
            IconButton(onClick = viewModel::back, modifier = Modifier.size(48.dp)) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    text.back,
                    tint = greenDark,
                )
            }
            Column(Modifier.padding(start = 4.dp)) {
                Text(
                    text.reviewTitle,
                    color = ink,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(text.reviewSubtitle, color = inkMuted, fontSize = 14.sp)
            }
        }

        // weight(1f) makes the list fill whatever the header and the bottom button leave, and it
        // scrolls within that space.
        LazyColumn(
            modifier = Modifier.weight(1f).padding(top = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The photo item is added only when a receipt image path exists, so manually entered
            // bills start with the totals.
            state.photoPath?.let { path -> item { ReviewPhoto(path, text) } }
            // The totals item gets the printedEditor state object, which ties it to the
            // printed-totals dialog shown further down.
            item { with(ReviewTotalsItem(state, text, printedEditor)) { invoke() } }
            // The empty-state item is added only when there are no lines; the footer below is
            // still added, so lines can be entered by hand.
            if (state.lines.isEmpty()) {
                item { with(ReviewEmptyItem(text, onPhotograph, onGallery)) { invoke() } }
            }
            // Rows are keyed by line id so edits and deletes keep each card's state. Products and
            // rows to check open the product dialog, the placeholder name left empty. Discounts open with
            // leading dashes and spaces trimmed from the name and the amount made positive. A
            // missing linked line means the discount is on the whole bill.
            items(state.lines, key = { it.id }) { line ->
                LineCard(
                    line = line,
                    onEdit = {
                        when (line.kind) {
                            "PRODUCT", "AMBIGUOUS" -> productDraft =
                                ProductDraft(
                                    id = line.id,
                                    name = if (line.name == "De verificat") "" else line.name,
                                    quantity = MoneyFormat.formatQuantity(line.quantityMilli),
                                    amount = plainLei(line.amountBani),
                                )
                            "BILL_DISCOUNT", "ITEM_DISCOUNT" ->
                                discountDraft =
                                    DiscountDraft(
                                        id = line.id,
                                        name = line.name.trimStart('-', ' '),
                                        amount = plainLei(abs(line.amountBani)),
                                        onWholeBill = line.linkLineId == null,
                                        linkId = line.linkLineId,
                                    )
                        }
                    },
                    onDelete = ReviewDeleteClick(viewModel, line),
                    onOriginal = { originalText = line.originalText },
                )
            }
            // Both footer buttons open their dialog with a default draft; its null id makes the
            // save an add, and a new product starts with quantity "1" and an empty total.
            item { ReviewFooter(text, { productDraft = ProductDraft() }, { discountDraft = DiscountDraft() }) }
            // A trailing gap so the last list item does not sit flush against the continue button.
            item { ReviewSpacer() }
        }

        // Moving on from review is delegated to continueFromReview; this screen does not check the
        // lines itself.
        PrimaryButton(
            text.continueNext,
            viewModel::continueFromReview,
            Modifier.padding(vertical = 12.dp),
        )
    }

    // On save the view model reports an error or null; an error keeps the dialog open by copying
    // the typed name, quantity and total plus the message into the draft, which re-keys the
    // dialog's remembered fields to those values.
    productDraft?.let { draft ->
        ProductDialog(
            draft = draft,
            onDismiss = { productDraft = null },
            onSave = { name, qty, amount ->
                viewModel.saveProduct(draft.id, name, qty, amount) { error ->
                    productDraft =
                        if (error == null) null
                        else draft.copy(name = name, quantity = qty, amount = amount, error = error)
                }
            },
        )
    }

    // Only lines marked assignable are offered as targets for a per-item discount; on an error the
    // draft keeps the whole-bill choice and the chosen link as well as the text.
    discountDraft?.let { draft ->
        DiscountDialog(
            draft = draft,
            products = state.lines.filter { it.assignable },
            onDismiss = { discountDraft = null },
            onSave = { name, amount, whole, link ->
                viewModel.saveDiscount(draft.id, name, amount, whole, link) { error ->
                    discountDraft =
                        if (error == null) null
                        else draft.copy(
                            name = name,
                            amount = amount,
                            onWholeBill = whole,
                            linkId = link,
                            error = error,
                        )
                }
            },
        )
    }

    // Null printed totals become empty fields, and a zero tip is also shown as an empty field
    // rather than as zero.
    if (printedDialog) {
        // PrintedDialog has no draft, so errors reach it through errorSink and are held in its own
        // state; the dialog closes only when the save returns no error.
        PrintedDialog(
            total = state.printedTotalBani?.let(::plainLei) ?: "",
            tip = if (state.printedTipBani == 0L) "" else plainLei(state.printedTipBani),
            subtotal = state.printedSubtotalBani?.let(::plainLei) ?: "",
            onDismiss = { printedDialog = false },
            onSave = { total, tip, subtotal, errorSink ->
                viewModel.savePrinted(total, tip, subtotal) { error ->
                    if (error == null) printedDialog = false else errorSink(error)
                }
            },
        )
    }

    // The original-text dialog only shows and dismisses; it never changes the line.
    originalText?.let { original ->
        AlertDialog(
            onDismissRequest = { originalText = null },
            confirmButton = {
                TextButton(onClick = { originalText = null }) { OriginalDismissLabel(text) }
            },
            title = { Text(text.originalText) },
            text = { Text(original) },
        )
    }
}

/**
 * Renders one receipt line; struck lines stay visible but are faded to 45% opacity and drawn with
 * a strikethrough.
 */
@Composable
private fun LineCard(
    line: UiLine,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onOriginal: () -> Unit,
) {
    val text = LocalAppText.current
    CreamCard(
        modifier = Modifier.alpha(if (line.struck) 0.45f else 1f),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // The check label appears above the name only for lines flagged as needing review.
                if (line.needsReview) {
                    Text(
                        text.toCheck,
                        color = danger,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Text(
                    line.name,
                    color = ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    style = TextStyle(
                        textDecoration = if (line.struck) TextDecoration.LineThrough else TextDecoration.None,
                    ),
                )
                // The subtitle depends on the line kind: whole-bill discount, discount on the
                // linked item's name, or otherwise the quantity from quantityMilli.
                Text(
                    when (line.kind) {
                        "BILL_DISCOUNT" -> text.onWholeBill
                        "ITEM_DISCOUNT" -> text.onItem(line.linkName)
                        else -> text.quantityOf(line.quantityMilli)
                    },
                    color = inkMuted,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
            // Negative amounts, which discounts have, are coloured as danger; zero and positive
            // amounts use the green colour.
            PriceText(
                bani = line.amountBani,
                struck = line.struck,
                color = if (line.amountBani < 0) danger else greenDark,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onEdit, modifier = Modifier.size(48.dp)) {
                EditIcon(text)
            }
            IconButton(onClick = onDelete, modifier = Modifier.size(48.dp)) {
                DeleteIcon(text)
            }
            // The original-text button is shown only when the line kept some non-blank receipt
            // text.
            if (line.originalText.isNotBlank()) {
                TextButton(onClick = onOriginal) { OriginalLabel(text) }
            }
        }
    }
}

/**
 * Field state is remembered per draft id and error, so opening another line or getting a new error
 * message resets the fields from the draft.
 */
@Composable
private fun ProductDialog(draft: ProductDraft, onDismiss: () -> Unit, onSave: (String, String, String) -> Unit) {
    val text = LocalAppText.current
    var name by remember(draft.id, draft.error) { mutableStateOf(draft.name) }
    var quantity by remember(draft.id, draft.error) { mutableStateOf(draft.quantity) }
    // Editing the quantity or the unit price recomputes the line total.
    var unit by remember(draft.id, draft.error) {
        // Worked case: quantity 3 is 3000 milli and a total of 10 lei is 1000 bani, so (1000 *
        // 1000 + 1500) / 3000 gives 333 bani, shown as 3.33 lei.
        mutableStateOf(unitPriceText(draft.quantity, draft.amount))
    }
    var amount by remember(draft.id, draft.error) { mutableStateOf(draft.amount) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(name, quantity, amount) }) { ProductSaveLabel(text) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { ProductCancelLabel(text) } },
        title = { Text(if (draft.id == null) text.addProductTitle else text.editProductTitle) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(name, { name = it }, label = { ProductNameLabel(text) }, singleLine = true)
                OutlinedTextField(
                    quantity,
                    {
                        quantity = it
                        // The total is overwritten only when both the new quantity and the unit
                        // price parse; otherwise the last total stays as it was.
                        refreshedTotal(it, unit)?.let { t -> amount = t }
                    },
                    label = { ProductQuantityLabel(text) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                OutlinedTextField(
                    unit,
                    {
                        unit = it
                        // Changing the unit price recomputes the total from the current quantity,
                        // under the same rule that both values must parse.
                        refreshedTotal(quantity, it)?.let { t -> amount = t }
                    },
                    label = { ProductUnitLabel(text) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                // Editing the total directly does not change the unit price, so the two can
                // disagree; only name, quantity and total are passed to onSave, never the unit
                // price.
                OutlinedTextField(
                    amount,
                    { amount = it },
                    label = { ProductAmountLabel(text) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                // The error shown is the one that came back with the draft from the last failed
                // save.
                draft.error?.let { Text(it, color = danger) }
            }
        },
    )
}

/** Unit price derived from quantity and line total, rounded to the nearest ban; empty when not computable. */
private fun unitPriceText(quantity: String, amount: String): String {
    // Any value that does not parse gives an empty unit price instead of an error.
    val milli = MoneyFormat.parseQuantityMilli(quantity) ?: return ""
    val bani = MoneyFormat.parseLeiToBani(amount) ?: return ""
    // A zero or negative quantity also gives empty, which keeps the division below from dividing
    // by zero.
    if (milli <= 0) return ""
    // Adding half the quantity before the integer division rounds to the nearest ban for a
    // non-negative total; multiplying by 1000 turns the milli quantity back into whole units.
    return plainLei((bani * 1000 + milli / 2) / milli)
}

/**
 * Returns null when either field does not parse, which callers treat as leaving the total
 * untouched; the multiplication and rounding are left to MoneyFormat.qtyTimesUnit.
 */
private fun refreshedTotal(quantity: String, unit: String): String? {
    val milli = MoneyFormat.parseQuantityMilli(quantity) ?: return null
    val unitBani = MoneyFormat.parseLeiToBani(unit) ?: return null
    return plainLei(MoneyFormat.qtyTimesUnit(milli, unitBani))
}

/**
 * Field state follows the same keys as the product dialog: draft id and error.
 */
@Composable
private fun DiscountDialog(
    draft: DiscountDraft,
    products: List<UiLine>,
    onDismiss: () -> Unit,
    onSave: (String, String, Boolean, Long?) -> Unit,
) {
    val text = LocalAppText.current
    var name by remember(draft.id, draft.error) { mutableStateOf(draft.name) }
    var amount by remember(draft.id, draft.error) { mutableStateOf(draft.amount) }
    var onWholeBill by remember(draft.id, draft.error) { mutableStateOf(draft.onWholeBill) }
    // Switching back to the whole bill does not clear linkId, so onSave receives both the flag and
    // any earlier chosen item.
    var linkId by remember(draft.id, draft.error) { mutableStateOf(draft.linkId) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(name, amount, onWholeBill, linkId) }) {
                DiscountSaveLabel(text)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { DiscountCancelLabel(text) } },
        title = { Text(if (draft.id == null) text.addDiscountTitle else text.editDiscountTitle) },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                OutlinedTextField(name, { name = it }, label = { DiscountNameLabel(text) }, singleLine = true)
                OutlinedTextField(
                    amount,
                    { amount = it },
                    label = { DiscountAmountLabel(text) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The two radio buttons switch between whole bill and one item; they are
                    // mutually exclusive through the single onWholeBill flag.
                    RadioButton(selected = onWholeBill, onClick = { onWholeBill = true })
                    Text(text.onWholeBill)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = !onWholeBill, onClick = { onWholeBill = false })
                    Text(text.onOneItem)
                }
                // The item list is shown only for a per-item discount; a new draft has no link, so
                // no item is selected until one is tapped.
                if (!onWholeBill) {
                    products.forEach { product ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = linkId == product.id, onClick = { linkId = product.id })
                            Text(product.name)
                        }
                    }
                }
                draft.error?.let { Text(it, color = danger) }
            }
        },
    )
}

/**
 * Its fields are remembered without keys, so the initial values are read when the dialog enters
 * composition; closing removes it, and the next opening reads fresh values from state.
 */
@Composable
private fun PrintedDialog(
    total: String,
    tip: String,
    subtotal: String,
    onDismiss: () -> Unit,
    onSave: (String, String, String, (String) -> Unit) -> Unit,
) {
    val text = LocalAppText.current
    // Later changes to total, tip or subtotal do not reach these fields while the dialog stays
    // open.
    var totalText by remember { mutableStateOf(total) }
    var tipText by remember { mutableStateOf(tip) }
    var subtotalText by remember { mutableStateOf(subtotal) }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(totalText, tipText, subtotalText) { error = it } }) {
                PrintedSaveLabel(text)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { PrintedCancelLabel(text) } },
        title = { Text(text.printedTotals) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(totalText, { totalText = it }, label = { PrintedTotalLabel(text) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
                OutlinedTextField(tipText, { tipText = it }, label = { PrintedTipLabel(text) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
                OutlinedTextField(subtotalText, { subtotalText = it }, label = { PrintedSubtotalLabel(text) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
                // The hint sits under the three fields and above any error message.
                Text(text.printedHint, color = inkMuted, fontSize = 13.sp)
                error?.let { Text(it, color = danger) }
            }
        },
    )
}

/** A line being added (null id) or edited in the product dialog. */
internal data class ProductDraft(
    val id: Long? = null,
    val name: String = "",
    val quantity: String = "1",
    val amount: String = "",
    val error: String? = null,
)

/** A discount being added (null id) or edited; [linkId] is the product it belongs to. */
internal data class DiscountDraft(
    val id: Long? = null,
    val name: String = "",
    val amount: String = "",
    val onWholeBill: Boolean = true,
    val linkId: Long? = null,
    val error: String? = null,
)

/**
 * The receipt image fills the width but is capped at 320dp high, so the lines below remain
 * reachable in the list.
 */
@Composable
private fun ReviewPhoto(path: String, text: AppText) {
    Column {
        ReceiptImage(path, text.receiptPhoto, Modifier.fillMaxWidth().heightIn(max = 320.dp))
        Text(text.zoomHint, color = inkMuted, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
    }
}

/**
 * Holds the add-product and add-discount buttons; each only calls the callback that sets a default
 * draft in ReviewScreen.
 */
@Composable
private fun ReviewFooter(text: AppText, onAddProduct: () -> Unit, onAddDiscount: () -> Unit) {
    Row {
        TextButton(onClick = onAddProduct) { with(ReviewAddProductLabel(text)) { invoke() } }
        TextButton(onClick = onAddDiscount) { with(ReviewAddDiscountLabel(text)) { invoke() } }
    }
}

@Composable
private fun ReviewSpacer() = Spacer(Modifier.height(12.dp))

/**
 * Icons carry their text from AppText as the content description, so the edit and delete buttons
 * are labelled for accessibility.
 */
@Composable
private fun EditIcon(text: AppText) = Icon(Icons.Outlined.Edit, text.edit, tint = greenDark)

@Composable
private fun DeleteIcon(text: AppText) = Icon(Icons.Outlined.Delete, text.delete, tint = danger)

@Composable
private fun OriginalLabel(text: AppText) = Text(text.originalText, color = greenDark)

/**
 * The label helpers from here down each wrap a single AppText string in a Text.
 */
@Composable
private fun OriginalDismissLabel(text: AppText) = Text(text.close)

@Composable
private fun ProductSaveLabel(text: AppText) = Text(text.save)

@Composable
private fun ProductCancelLabel(text: AppText) = Text(text.cancel)

@Composable
private fun ProductNameLabel(text: AppText) = Text(text.itemName)

@Composable
private fun ProductQuantityLabel(text: AppText) = Text(text.quantity)

@Composable
private fun ProductUnitLabel(text: AppText) = Text(text.unitPrice)

@Composable
private fun ProductAmountLabel(text: AppText) = Text(text.lineTotal)

@Composable
private fun DiscountSaveLabel(text: AppText) = Text(text.save)

@Composable
private fun DiscountCancelLabel(text: AppText) = Text(text.cancel)

@Composable
private fun DiscountNameLabel(text: AppText) = Text(text.discountName)

@Composable
private fun DiscountAmountLabel(text: AppText) = Text(text.discountAmount)

/**
 * The printed dialog's labels read the same shared save and cancel strings as the product and
 * discount dialogs.
 */
@Composable
private fun PrintedSaveLabel(text: AppText) = Text(text.save)

@Composable
private fun PrintedCancelLabel(text: AppText) = Text(text.cancel)

@Composable
private fun PrintedTotalLabel(text: AppText) = Text(text.printedTotal)

@Composable
private fun PrintedTipLabel(text: AppText) = Text(text.printedTip)

/**
 * The third printed field uses the general subtotal string from AppText.
 */
@Composable
private fun PrintedSubtotalLabel(text: AppText) = Text(text.subtotal)
