/*
 * Renders two full-screen Compose screens: a branded splash that moves on when tapped anywhere,
 * and an about screen with a language picker, two text cards, three highlight tiles and two
 * buttons that open web pages. Both screens read their localized strings from LocalAppText.
 * InfoScreen keeps no state of its own: it shows the language the caller passes in and reports
 * each pick through onLanguage. Link taps go through openUrl, which starts a view intent and, if
 * that throws, hands a short label to onOpenFailed instead of letting the exception escape. Small
 * private composables build the repeated pieces of the about page.
 */
package ro.alneren.notamea.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.LocalPizza
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material.icons.outlined.RocketLaunch
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ro.alneren.notamea.R
import ro.alneren.notamea.ui.AppLanguage
import ro.alneren.notamea.ui.LocalAppText
import ro.alneren.notamea.ui.components.CreamCard
import ro.alneren.notamea.ui.components.LanguageSwitch
import ro.alneren.notamea.ui.theme.border
import ro.alneren.notamea.ui.theme.cream
import ro.alneren.notamea.ui.theme.green
import ro.alneren.notamea.ui.theme.greenDark
import ro.alneren.notamea.ui.theme.greenSoft
import ro.alneren.notamea.ui.theme.ink
import ro.alneren.notamea.ui.theme.inkMuted
import ro.alneren.notamea.ui.theme.white

/**
 * The background and clickable modifiers come before padding, so the gradient and the tap area
 * cover the whole screen, including the 28dp and 36dp margins.
 */
@Composable
fun SplashScreen(onContinue: () -> Unit) {
    val text = LocalAppText.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(greenDark, green)))
            .clickable(onClick = onContinue)
            .padding(horizontal = 28.dp, vertical = 36.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // ContentScale.Fit keeps the logo's aspect ratio inside the 210dp square, and the clip
        // rounds its corners.
        Image(
            painter = painterResource(R.drawable.logo_notamea),
            contentDescription = text.logoDescription,
            modifier = Modifier.size(210.dp).clip(RoundedCornerShape(44.dp)),
            contentScale = ContentScale.Fit
        )
        Spacer(Modifier.height(28.dp))
        // The clip comes before the background, so the white fill behind the logo also gets
        // rounded corners; with the order reversed, the white would show as a square.
        Image(
            painter = painterResource(R.drawable.logo_softok),
            contentDescription = "Brightwave. Simplify your business.",
            modifier = Modifier
                .fillMaxWidth()
                .height(150.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(white),
            contentScale = ContentScale.Fit
        )
        Spacer(Modifier.height(18.dp))
        // The fraction is taken of the width left after the 28dp side padding, so this logo is
        // about 72% as wide as the one above it.
        Image(
            painter = painterResource(R.drawable.logo_alneren),
            contentDescription = "Meridian software",
            modifier = Modifier
                .fillMaxWidth(0.72f)
                .height(150.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(white),
            contentScale = ContentScale.Fit
        )
        Text(
            text.splashBy,
            modifier = Modifier.padding(top = 22.dp),
            color = white,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
        // An alpha of 0.8 makes this hint dimmer than the credit line above it.
        Text(
            text.splashContinue,
            modifier = Modifier.padding(top = 8.dp),
            color = white.copy(alpha = 0.8f),
            fontSize = 15.sp
        )
    }
}
/**
 * Shows a fixed header with a back button over a scrolling body. It calls onBack, onLanguage and
 * onOpenFailed only in response to user taps.
 */
@Composable
fun InfoScreen(
    onBack: () -> Unit,
    onOpenFailed: (String) -> Unit,
    language: AppLanguage,
    onLanguage: (AppLanguage) -> Unit
) {
    val text = LocalAppText.current
    // The context is read here because a CompositionLocal can only be read during composition; the
    // click lambdas below capture it and use it later.
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(cream)
    ) {
        // The Box stacks its children in order, so the two decorative circles are drawn first and
        // the title row is drawn on top of them.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(greenDark)
        ) {
            // Decorative circles behind the header
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .offset(28.dp, (-24).dp)
                    .size(96.dp)
                    .clip(CircleShape)
                    .background(white.copy(alpha = 0.08f))
            )
            Box(
                Modifier
                    .align(Alignment.BottomStart)
                    .offset((-28).dp, 18.dp)
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(green.copy(alpha = 0.45f))
            )
            // The start padding is only 4dp because the IconButton already supplies its own 48dp
            // touch area around the arrow.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 4.dp, top = 4.dp, end = 20.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onBack, modifier = Modifier.size(48.dp)) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = text.back, tint = white)
                }
                Text(
                    text.about,
                    color = white,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        // weight(1f) gives this column the height left under the header, and verticalScroll needs
        // that bounded height. The scroll is applied before the padding, so the padding scrolls
        // with the content.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                text.language,
                color = greenDark,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            // The switch only reflects a new selection once the caller passes a new language back
            // in.
            LanguageSwitch(selected = language, onSelect = onLanguage)
            CreamCard {
                // The label string ends with a space, so the value reads as a continuation of it
                // on the same row.
                InfoLine("Brightwave LTD: ", "Valoria, Brenford")
                Text(text.softok, color = ink, modifier = Modifier.padding(top = 16.dp))
                Text(text.aboutNota, color = ink, modifier = Modifier.padding(top = 16.dp))
            }
            // The image has a fixed 84dp size and the title takes the remaining width through
            // weight, so a long title wraps beside the logo instead of pushing it out of the card.
            CreamCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        painter = painterResource(R.drawable.logo_alneren),
                        contentDescription = "Meridian Software",
                        modifier = Modifier
                            .size(84.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(white),
                        contentScale = ContentScale.Fit
                    )
                    Text(
                        text.alnerenTitle,
                        color = ink,
                        fontWeight = FontWeight.Bold,
                        fontSize = 18.sp,
                        modifier = Modifier.padding(start = 14.dp).weight(1f)
                    )
                }
                Text(text.alnerenBody, color = ink, fontSize = 15.sp, modifier = Modifier.padding(top = 14.dp))
                Text(text.alnerenNota, color = inkMuted, fontSize = 15.sp, modifier = Modifier.padding(top = 10.dp))
            }
            // Each tile gets an equal share of the width left after the two 8dp gaps. Top
            // alignment keeps the icons level when one label wraps onto more lines than the
            // others.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth()
            ) {
                AboutHighlight(
                    vector = Icons.Outlined.Smartphone,
                    text = text.mobileApps,
                    modifier = Modifier.weight(1f)
                )
                AboutHighlight(
                    vector = Icons.Outlined.Code,
                    text = text.softwareSolutions,
                    modifier = Modifier.weight(1f)
                )
                AboutHighlight(
                    vector = Icons.Outlined.RocketLaunch,
                    text = text.innovation,
                    modifier = Modifier.weight(1f)
                )
            }
            // The filled style marks this as the primary link. The last argument is the plain
            // label reported if the page cannot be opened.
            AboutLinkButton(
                text = text.discoverAlneren,
                filled = true,
                onClick = { openUrl(onOpenFailed, context, ALNEREN_URL, "meridian.example") }
            )
            AboutLinkButton(
                text = text.discoverSoftok,
                filled = false,
                onClick = { openUrl(onOpenFailed, context, SOFTOK_URL, "brightwave.example") }
            )
            // The icons pass a null content description, so accessibility services treat them as
            // decoration.
            Row(
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp, bottom = 12.dp)
            ) {
                Icon(Icons.Outlined.Restaurant, null, Modifier.size(72.dp), tint = green.copy(alpha = 0.45f))
                Icon(Icons.Outlined.LocalPizza, null, Modifier.size(64.dp), tint = green.copy(alpha = 0.45f))
            }
        }
    }
}
/**
 * Shows a bold label followed directly by a plain value on one row, with no spacing added between
 * them.
 */
@Composable
private fun InfoLine(label: String, value: String) {
    Row {
        Text(label, color = ink, fontWeight = FontWeight.Bold)
        Text(value, color = ink)
    }
}
// Opens the link in a browser; reports the fallback label when it can't be opened.
private fun openUrl(onOpenFailed: (String) -> Unit, context: Context, url: String, fallback: String) {
    // runCatching catches anything thrown by startActivity, such as when no installed app can
    // handle the URL. The failure is reported only through the callback and is not rethrown.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }.onFailure {
        onOpenFailed(fallback)
    }
}
/**
 * Both branches use the same icon-and-text content and the same sizing, and differ only in the
 * button style. heightIn sets just a minimum, so a label that wraps makes the button taller rather
 * than getting cut off.
 */
@Composable
private fun AboutLinkButton(text: String, filled: Boolean, onClick: () -> Unit) {
    if (filled) {
        Button(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp),
            shape = RoundedCornerShape(18.dp),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = greenDark, contentColor = white)
        ) {
            // The icon has no description because the text next to it already labels the button.
            Icon(Icons.AutoMirrored.Outlined.OpenInNew, null, modifier = Modifier.size(20.dp))
            Text(
                text,
                modifier = Modifier.padding(start = 8.dp),
                fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp,
                textAlign = TextAlign.Center
            )
        }
    } else {
        // The outlined variant draws a white container with a 1dp border in the theme's border
        // color, to set it apart from the filled primary button.
        OutlinedButton(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp),
            shape = RoundedCornerShape(18.dp),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
            colors = ButtonDefaults.outlinedButtonColors(containerColor = white, contentColor = ink),
            border = BorderStroke(1.dp, border)
        ) {
            Icon(Icons.AutoMirrored.Outlined.OpenInNew, null, modifier = Modifier.size(20.dp))
            Text(
                text,
                modifier = Modifier.padding(start = 8.dp),
                fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
/**
 * The caller's modifier goes on the outer column, so the caller's weight sets the tile's width.
 * The icon circle stays a fixed 64dp inside it, and the label below wraps to that width.
 */
@Composable
private fun AboutHighlight(
    vector: ImageVector,
    text: String,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(greenSoft)
        ) {
            // The 28dp icon is centered in the 64dp soft-green circle.
            Icon(vector, null, tint = greenDark, modifier = Modifier.size(28.dp))
        }
        Text(
            text = text,
            color = ink,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 8.dp)
        )
    }
}
/**
 * These two addresses are the targets of the two link buttons; the short labels shown on failure
 * are passed separately at each call site.
 */
private const val ALNEREN_URL = "https://meridian.example"
private const val SOFTOK_URL = "https://brightwave.example"
