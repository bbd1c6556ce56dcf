/*
 * Renders the totals card from the NotaUiState it is given. The calculated total is always shown.
 * The printed total and a difference banner appear only when their values are non-null, and a
 * success note appears when the calculated total was accepted despite a difference. A button at
 * the end sets printedEditor to true, and that is the only state this code writes.
 */
package ro.alneren.notamea.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ro.alneren.notamea.domain.MoneyFormat
import ro.alneren.notamea.ui.AppText
import ro.alneren.notamea.ui.NotaUiState
import ro.alneren.notamea.ui.components.PriceText
import ro.alneren.notamea.ui.theme.danger
import ro.alneren.notamea.ui.theme.dangerSoft
import ro.alneren.notamea.ui.theme.greenDark
import ro.alneren.notamea.ui.theme.inkMuted
import ro.alneren.notamea.ui.theme.success

// Composable lambda body; captured values are kept as properties.
internal class ReviewTotalsCardContent(
    val text: AppText,
    private val state: NotaUiState,
    private val printedEditor: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(text.calculatedTotal, color = inkMuted, fontSize = 14.sp)
        // compareTotalBani is always drawn, emphasised and in greenDark, while the lines below it
        // depend on nullable or flag values.
        PriceText(state.compareTotalBani, emphasis = true, color = greenDark)
        // This line is skipped when no printed total exists. Otherwise the bani value is formatted
        // as lei and inserted into the readTotal string.
        state.printedTotalBani?.let { printed ->
            Text(
                text.readTotal(MoneyFormat.formatLei(printed)),
                modifier = Modifier.padding(top = 4.dp),
                color = inkMuted,
                fontSize = 13.sp,
            )
        }
        // The order of modifiers matters. The first 10 dp top padding leaves a gap outside the
        // dangerSoft box, clip rounds the box before it is filled, and the last 10 dp padding
        // keeps the text off the box's edges.
        state.differenceText?.let { difference ->
            Text(
                difference,
                modifier =
                    Modifier
                        .padding(top = 10.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(dangerSoft)
                        .padding(10.dp),
                color = danger,
                fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp,
            )
        }
        // The note needs both conditions, so an accepted flag with no difference text shows
        // nothing here.
        if (state.acceptedCalculated && state.differenceText != null) {
            Text(
                text.acceptedCalculated,
                modifier = Modifier.padding(top = 8.dp),
                color = success,
            )
        }
        // The remembered lambda has no keys, so it keeps writing to the state captured on first
        // composition.
        TextButton(onClick = remember { { printedEditor.value = true } }) {
            with(ReviewCorrectPrintedLabel(text = text)) { invoke() }
        }
    }
}
