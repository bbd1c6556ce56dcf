/*
 * Shows the tip step of the bill and turns each choice into a NotaViewModel call, reading every
 * figure from NotaUiState. The custom percent and fixed amount are held locally as typed strings,
 * filled in from state and re-filled when the related state fields change. Preset chips, the
 * custom input panel and the summary card all use the products, tip and total values computed once
 * at the top, which come from the split result when one exists. TipChip and SummaryLine are small
 * layout helpers, and formatPercent turns basis points into the text that first appears in the
 * percent field.
 */
package ro.alneren.notamea.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ro.alneren.notamea.domain.MoneyFormat
import ro.alneren.notamea.ui.NotaUiState
import ro.alneren.notamea.ui.NotaViewModel
import ro.alneren.notamea.ui.LocalAppText
import ro.alneren.notamea.ui.components.CreamCard
import ro.alneren.notamea.ui.components.PriceText
import ro.alneren.notamea.ui.components.PrimaryButton
import ro.alneren.notamea.ui.theme.border
import ro.alneren.notamea.ui.theme.danger
import ro.alneren.notamea.ui.theme.greenDark
import ro.alneren.notamea.ui.theme.ink
import ro.alneren.notamea.ui.theme.inkMuted
import ro.alneren.notamea.ui.theme.lime
import ro.alneren.notamea.ui.theme.white

@Composable
fun TipScreen(state: NotaUiState, viewModel: NotaViewModel) {
    val text = LocalAppText.current
    // Keyed on tipMode and tipPercentBp, so the field is refilled whenever the view model changes
    // either one. Only a non-preset percent is shown, because the preset chips already cover the
    // others: 1_250 bp gives "12,5", while 1_000 bp gives "".
    var percent by remember(state.tipMode, state.tipPercentBp) {
        mutableStateOf(
            if (state.tipMode == "PERCENT" && state.tipPercentBp !in setOf(0, 500, 1_000, 1_500)) {
                formatPercent(state.tipPercentBp)
            } else {
                ""
            }
        )
    }
    var fixed by remember(state.tipFixedBani) {
        mutableStateOf(
            if (state.tipFixedBani == 0L) {
                ""
            } else {
                // Drops the " lei" suffix so the field holds only the amount, as the user would
                // type it for selectFixedTip.
                MoneyFormat.formatLei(state.tipFixedBani).removeSuffix(" lei")
            }
        )
    }
    // This has no remember key, so it is worked out only on the first composition. The panel opens
    // for FIXED mode or for a nonzero non-preset percent. After that, only the chips open or close
    // it.
    var customOpen by remember {
        mutableStateOf(
            state.tipMode == "FIXED" ||
                (state.tipMode == "PERCENT" && state.tipPercentBp !in setOf(0, 500, 1_000, 1_500) && state.tipPercentBp > 0)
        )
    }
    // Holds the message returned by the last apply call. A preset chip clears it.
    var error by remember { mutableStateOf<String?>(null) }
    val presets = listOf(
        0 to "0%",
        500 to "5%",
        1_000 to "10%",
        1_500 to "15%",
    )

    val split = state.split
    // With a split, all three figures come from it. Without one, the tip is state.extraTipBani
    // alone, and any printed tip is shown in its own card below.
    val displayProducts = split?.productsNetBani ?: state.productsNetBani
    val displayTip = (split?.printedTipBani ?: 0L) + (split?.extraTipBani ?: state.extraTipBani)
    val displayTotal = split?.groupTotalBani ?: state.currentTotalBani

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = viewModel::back, modifier = Modifier.size(48.dp)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = text.back, tint = greenDark)
            }
            Column {
                Text(text.tipTitle, color = ink, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                Text(text.tipSubtitle, color = inkMuted, fontSize = 14.sp)
            }
        }

        CreamCard(Modifier, true) {
            Text(text.productsTotal, color = inkMuted, fontSize = 14.sp)
            PriceText(displayProducts)
        }

        // The printed-tip card appears only when the receipt already carries a positive tip.
        if (state.printedTipBani > 0L) {
            CreamCard {
                Text(text.printedTipTitle, color = greenDark, fontWeight = FontWeight.Bold)
                Text(
                    MoneyFormat.formatLei(state.printedTipBani),
                    color = ink,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(text.printedTipBody, color = inkMuted, fontSize = 13.sp)
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            presets.forEach { (bps, label) ->
                val selected = state.tipMode == "PERCENT" && state.tipPercentBp == bps
                TipChip(label, selected) {
                    customOpen = false
                    error = null
                    viewModel.selectTipPercent(bps)
                }
            }
            // This chip's highlight follows customOpen rather than tipMode, so it stays marked
            // while the panel is open, whatever the state.
            TipChip(text.otherAmount, customOpen) { customOpen = true }
        }

        if (customOpen) {
            OutlinedTextField(value = percent, onValueChange = { percent = it }, modifier = Modifier.fillMaxWidth(), label = { Text(text.percentExample) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
            PrimaryButton(text.applyPercent, {
                // Blank input is sent as "0". Storing the return value also means a null result
                // clears an earlier error.
                error = viewModel.selectCustomPercent(percent.ifBlank { "0" })
            })
            OutlinedTextField(value = fixed, onValueChange = { fixed = it }, modifier = Modifier.fillMaxWidth(), label = { Text(text.fixedAmount) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
            PrimaryButton(text.applyAmount, {
                // Same flow as the percent button, but the fixed amount goes to selectFixedTip.
                error = viewModel.selectFixedTip(fixed.ifBlank { "0" })
            })
        }
        error?.let { Text(it, color = danger, fontWeight = FontWeight.SemiBold) }

        Text(text.tipProportional, color = inkMuted, fontSize = 13.sp)
        CreamCard {
            SummaryLine(text.productsTotal, MoneyFormat.formatLei(displayProducts))
            SummaryLine(text.tipWord, MoneyFormat.formatLei(displayTip))
            Text(text.amountDue, modifier = Modifier.padding(top = 8.dp), color = inkMuted, fontSize = 14.sp)
            PriceText(displayTotal, emphasis = true, color = greenDark)
        }
        // Moves on through the view model. The bottom padding keeps the button clear of the scroll
        // end.
        PrimaryButton(text.seeResult, viewModel::showResult, modifier = Modifier.padding(bottom = 16.dp))
    }
}

@Composable
private fun TipChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Clip comes before background, so the fill follows the rounded corners. Clickable comes
    // before padding, so taps on the padded area also count.
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .border(1.dp, if (selected) greenDark else border, RoundedCornerShape(16.dp))
            .background(if (selected) lime else white)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        color = if (selected) greenDark else ink,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun SummaryLine(label: String, value: String) {
    // SpaceBetween puts the label at the left edge and the value at the right.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label, color = ink, fontSize = 15.sp)
        Text(value, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Splits basis points into a whole part and two decimals, with a comma as the decimal mark. The
 * decimals are padded to two digits, then trailing zeros are dropped: 1_250 gives "12,5", 1_205
 * gives "12,05" and 1_500 gives "15".
 */
private fun formatPercent(bps: Int): String {
    val wholePart = bps / 100
    val fraction = bps % 100
    return if (fraction == 0) {
        "$wholePart"
    } else {
        "$wholePart," + fraction.toString().padStart(2, '0').trimEnd('0')
    }
}
