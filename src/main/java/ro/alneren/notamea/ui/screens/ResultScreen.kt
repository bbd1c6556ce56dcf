/*
 * Renders the outcome of a bill split. It shows a summary card with group totals, one tappable
 * card per person, and buttons to share, go back, start a new bill or finish. ResultScreen keeps
 * no state of its own beyond scroll position: it reads every figure from NotaUiState and hands
 * every user action to NotaViewModel. When no split has been computed (state.split is null), the
 * totals fall back to the state's own figures, the tip reads zero and the person list is empty.
 * SummaryRow gives the label/value layout shared by the summary card and PersonCard.
 */
package ro.alneren.notamea.ui.screens

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ro.alneren.notamea.domain.MoneyFormat
import ro.alneren.notamea.domain.PersonBreakdown
import ro.alneren.notamea.ui.LocalAppText
import ro.alneren.notamea.ui.NotaUiState
import ro.alneren.notamea.ui.NotaViewModel
import ro.alneren.notamea.ui.components.AmountRow
import ro.alneren.notamea.ui.components.CreamCard
import ro.alneren.notamea.ui.components.PriceText
import ro.alneren.notamea.ui.components.PrimaryButton
import ro.alneren.notamea.ui.components.SecondaryButton
import ro.alneren.notamea.ui.theme.greenDark
import ro.alneren.notamea.ui.theme.greenSoft
import ro.alneren.notamea.ui.theme.ink
import ro.alneren.notamea.ui.theme.inkMuted
import ro.alneren.notamea.ui.theme.success

@Composable
fun ResultScreen(state: NotaUiState, viewModel: NotaViewModel) {
    val text = LocalAppText.current
    val context = LocalContext.current
    val split = state.split
    // The group total prefers the computed split and falls back to state.currentTotalBani only
    // when split is null. The products line on the next row follows the same pattern.
    val total = split?.groupTotalBani ?: state.currentTotalBani
    val products = split?.productsNetBani ?: state.productsNetBani
    // The tip shown is the printed tip plus the extra tip. For example, 500 bani printed plus 300
    // extra shows 800 bani. A null split contributes 0 to both parts, so the row then reads zero.
    val tip = (split?.printedTipBani ?: 0L) + (split?.extraTipBani ?: 0L)
    // With no split, this empty list makes the people count read "0" and renders no person cards.
    val people = split?.people ?: emptyList()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .padding(top = 12.dp)
                .size(84.dp)
                .background(greenSoft, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Filled.Check, null, Modifier.size(46.dp), tint = success)
        }
        Text(
            text.resultTitle,
            color = ink,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Text(
            text.resultSubtitle,
            color = inkMuted,
            fontSize = 15.sp,
            textAlign = TextAlign.Center
        )

        CreamCard {
            SummaryRow(text.productsTotal, MoneyFormat.formatLei(products))
            SummaryRow(text.tipWord, MoneyFormat.formatLei(tip))
            SummaryRow(text.people, people.size.toString())
            Text(
                text.grandTotal,
                color = inkMuted,
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 8.dp)
            )
            PriceText(total, emphasis = true, color = greenDark)
        }

        // Each card's expanded flag is membership of its personId in state.expandedPersonIds.
        // Tapping calls togglePersonDetails, and the card only changes once the view model
        // publishes a new state and this screen recomposes.
        people.forEach { person ->
            PersonCard(
                person = person,
                expanded = person.personId in state.expandedPersonIds,
                extraLabel = state.extraTipLabel,
                onClick = { viewModel.togglePersonDetails(person.personId) }
            )
        }

        // Sharing sends state.shareText as a plain-text ACTION_SEND through a system chooser
        // titled text.shareChooser, started from the composition's LocalContext.
        PrimaryButton(
            text.shareResult,
            onClick = {
                context.startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, state.shareText),
                        text.shareChooser
                    )
                )
            },
            leadingIcon = Icons.Outlined.Share
        )
        SecondaryButton(text.backToSplit, onClick = viewModel::openAssign)

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // "New bill" does not clear anything here; it only routes to askDeleteSession on the
            // view model.
            TextButton(onClick = viewModel::askDeleteSession) {
                Text(text.newBill, color = inkMuted)
            }
            // "Done" routes to goHome on the view model and does nothing else on this screen.
            TextButton(onClick = viewModel::goHome) {
                Text(text.done, color = greenDark, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
private fun SummaryRow(label: String, value: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(label, color = ink, fontSize = 15.sp)
        Text(value, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun PersonCard(
    person: PersonBreakdown,
    expanded: Boolean,
    extraLabel: String,
    onClick: () -> Unit
) {
    val text = LocalAppText.current
    // A person's tip combines their printed and extra tip parts, mirroring the group tip in
    // ResultScreen.
    val tip = person.printedTipBani + person.extraTipBani
    // The clickable modifier covers the whole card, so a tap anywhere on it triggers onClick to
    // toggle the item list.
    CreamCard(Modifier.clickable(onClick = onClick)) {
        Text(
            person.name,
            color = ink,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
        SummaryRow(text.products, MoneyFormat.formatLei(person.subtotalBani))
        SummaryRow(text.tipWord, MoneyFormat.formatLei(tip))
        Text(
            text.total,
            color = inkMuted,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 4.dp)
        )
        PriceText(person.totalBani, emphasis = true, color = greenDark)
        // The toggle hint switches between hideItems and showItems based on the same expanded flag
        // that gates the item list below.
        Text(
            if (expanded) text.hideItems else text.showItems,
            color = greenDark,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 4.dp)
        )
        if (expanded) {
            // Shared items are labelled through sharedPortion with the item name and shareCount.
            // Unshared items show the name followed by the quantity that
            // MoneyFormat.formatQuantity derives from quantityMilli.
            person.items.forEach { item ->
                AmountRow(
                    label = if (item.shared) text.sharedPortion(item.name, item.shareCount) else "${item.name} · ${MoneyFormat.formatQuantity(item.quantityMilli)}",
                    amountBani = item.amountBani
                )
            }
            // The extra-tip row appears only when both extraTipBani and printedTipBani are
            // positive. For example, printed 0 and extra 300 adds no row here, though the 300 is
            // still counted in the tip row above.
            if (person.extraTipBani > 0 && person.printedTipBani > 0) {
                AmountRow(label = extraLabel, amountBani = person.extraTipBani)
            }
        }
    }
}
