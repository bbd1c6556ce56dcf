/*
 * Shared Compose building blocks for the screens: a white rounded card, full-width primary and
 * outlined buttons, texts that format an amount in bani through MoneyFormat.formatLei, a dark
 * notice banner and a language chooser. All take their colours from the theme palette and hold no
 * state of their own. Every action is a callback passed in by the caller, and the banner reads its
 * button label from LocalAppText. Modifier order matters throughout: clip comes before background
 * and border so both follow the rounded shape, and padding placed last becomes inner padding.
 */
package ro.alneren.notamea.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ro.alneren.notamea.domain.MoneyFormat
import ro.alneren.notamea.ui.AppLanguage
import ro.alneren.notamea.ui.LocalAppText
import ro.alneren.notamea.ui.theme.border
import ro.alneren.notamea.ui.theme.greenDark
import ro.alneren.notamea.ui.theme.ink
import ro.alneren.notamea.ui.theme.lime
import ro.alneren.notamea.ui.theme.white

/** An amount in lei without the " lei" suffix, as edit fields hold it: 123456 -> "1.234,56". */
fun plainLei(bani: Long): String = MoneyFormat.formatLei(bani).removeSuffix(" lei")

/**
 * Inner padding is 18dp, or 14dp when compact. The caller's modifier goes first, so its size and
 * placement wrap the card's clip, background and border.
 */
@Composable
fun CreamCard(
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One shape object serves both clip and border, so the border traces exactly the clipped
    // corners.
    val shape = RoundedCornerShape(22.dp)
    Column(
        modifier.fillMaxWidth().clip(shape).background(white).border(1.dp, border, shape)
            .padding(if (compact) 14.dp else 18.dp),
        content = content,
    )
}

/**
 * Always full width. large raises the minimum height from 52dp to 64dp and the font from 16sp to
 * 18sp.
 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    large: Boolean = false,
    leadingIcon: ImageVector? = null,
    enabled: Boolean = true,
) {
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = if (large) 64.dp else 52.dp),
        enabled = enabled,
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.buttonColors(containerColor = greenDark, contentColor = white),
    ) {
        // When no icon is given nothing is drawn, so the text has no gap before it. The icon has a
        // null description because the text beside it carries the meaning.
        leadingIcon?.let { Icon(it, null, Modifier.padding(end = 8.dp)) }
        Text(text, fontSize = if (large) 18.sp else 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Same size and corner radius as a default PrimaryButton, but outlined. It takes no modifier or
 * enabled flag, so it is always full width and enabled.
 */
@Composable
fun SecondaryButton(text: String, onClick: () -> Unit, leadingIcon: ImageVector? = null) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.outlinedButtonColors(containerColor = white, contentColor = greenDark),
        border = BorderStroke(1.dp, border),
    ) {
        leadingIcon?.let { Icon(it, null, Modifier.padding(end = 8.dp)) }
        Text(text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** An amount in lei; [emphasis] makes it the card's headline figure. */
@Composable
fun PriceText(bani: Long, color: Color = ink, emphasis: Boolean = false, struck: Boolean = false) {
    // emphasis switches from 17sp SemiBold to 26sp Bold. struck adds a line-through and otherwise
    // leaves no decoration.
    Text(
        MoneyFormat.formatLei(bani),
        color = color,
        fontSize = if (emphasis) 26.sp else 17.sp,
        fontWeight = if (emphasis) FontWeight.Bold else FontWeight.SemiBold,
        textDecoration = if (struck) TextDecoration.LineThrough else null,
    )
}

@Composable
fun AmountRow(label: String, amountBani: Long) {
    // The label has weight(1f), so it takes the space left over and wraps there, while the amount
    // keeps its natural width at the right edge.
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = ink, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(MoneyFormat.formatLei(amountBani), color = ink, fontSize = 14.sp)
    }
}

/** A notice at the bottom of the screen; [confirmation] marks the note of a finished action. */
@Composable
fun BannerCard(text: String, onAction: () -> Unit, confirmation: Boolean, modifier: Modifier = Modifier) {
    // The first 12dp padding comes before clip and acts as a margin outside the rounded box. The
    // start padding after background is inside it, and the text's own vertical padding sets the
    // height. Background is greenDark for a confirmation and ink otherwise.
    Row(
        modifier.fillMaxWidth().padding(12.dp).clip(RoundedCornerShape(16.dp))
            .background(if (confirmation) greenDark else ink).padding(start = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, color = white, fontSize = 15.sp, modifier = Modifier.weight(1f).padding(vertical = 12.dp))
        // The label is always the close text, whatever onAction does.
        TextButton(onClick = onAction) { Text(LocalAppText.current.close, color = lime) }
    }
}

/**
 * One chip per AppLanguage entry, in enum order, labelled with the enum name. Clicking the chip
 * that is already selected still calls onSelect.
 */
@Composable
fun LanguageSwitch(selected: AppLanguage, onSelect: (AppLanguage) -> Unit, modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AppLanguage.entries.forEach { language ->
            val on = language == selected
            // clickable comes before padding, so the whole padded chip responds to taps. The
            // selected chip has a lime fill, a greenDark border and bold text.
            Text(
                language.name,
                color = if (on) greenDark else ink,
                fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(if (on) lime else white)
                    .border(1.dp, if (on) greenDark else border, RoundedCornerShape(14.dp))
                    .clickable { onSelect(language) }.padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }
    }
}
