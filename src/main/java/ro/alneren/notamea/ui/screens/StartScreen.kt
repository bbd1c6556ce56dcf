/*
 * Draws the home screen as a stateless composable: it reads everything from the given NotaUiState
 * and reports each tap through one of the supplied callbacks, leaving navigation and state changes
 * to the caller. A fixed gradient header holds the logo and the language switch. Below it, a
 * weighted, scrollable column lists the entry actions. Two blocks appear only when the state asks
 * for them: a camera-denied notice, and a card for an unfinished bill that offers to continue or
 * delete it.
 */
package ro.alneren.notamea.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ro.alneren.notamea.R
import ro.alneren.notamea.domain.MoneyFormat
import ro.alneren.notamea.ui.AppLanguage
import ro.alneren.notamea.ui.LocalAppText
import ro.alneren.notamea.ui.NotaUiState
import ro.alneren.notamea.ui.components.LanguageSwitch
import ro.alneren.notamea.ui.components.PrimaryButton
import ro.alneren.notamea.ui.components.SecondaryButton
import ro.alneren.notamea.ui.components.CreamCard
import ro.alneren.notamea.ui.theme.danger
import ro.alneren.notamea.ui.theme.green
import ro.alneren.notamea.ui.theme.greenDark
import ro.alneren.notamea.ui.theme.inkMuted

/**
 * Holds no state of its own beyond the scroll position, so the caller must update state, for
 * example after onLanguage, for anything shown here to change.
 */
@Composable
fun StartScreen(
    state: NotaUiState,
    onPhotograph: () -> Unit,
    onGallery: () -> Unit,
    onManual: () -> Unit,
    onContinue: () -> Unit,
    onDelete: () -> Unit,
    onInfo: () -> Unit,
    onLanguage: (AppLanguage) -> Unit,
) {
    // All labels come from LocalAppText rather than from state.language, which here only marks the
    // chosen option in the language switch.
    val text = LocalAppText.current
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(greenDark, green)))
                .padding(horizontal = 20.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Image(
                painter = painterResource(R.drawable.logo_notamea),
                contentDescription = text.logoDescription,
                modifier = Modifier.size(112.dp).clip(RoundedCornerShape(24.dp)),
                contentScale = ContentScale.Fit,
            )
            LanguageSwitch(
                selected = state.language,
                onSelect = onLanguage,
                modifier = Modifier.padding(top = 14.dp),
            )
        }
        // weight(1f) gives this column the height left under the header, and the scroll lets the
        // buttons and the bill card overflow on short screens while the header stays in place.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            PrimaryButton(text.photograph, onPhotograph, large = true, leadingIcon = Icons.Outlined.PhotoCamera)
            SecondaryButton(text.fromGallery, onGallery, leadingIcon = Icons.Outlined.PhotoLibrary)
            SecondaryButton(text.enterManually, onManual, leadingIcon = Icons.Outlined.Keyboard)
            SecondaryButton(text.aboutApp, onInfo, leadingIcon = Icons.Outlined.Info)
            // The notice sits under the buttons rather than replacing the photograph action, which
            // stays visible while the camera is flagged as denied.
            if (state.cameraDenied) {
                Text(text.cameraDenied, color = danger, fontSize = 14.sp)
            }
            // productCount and currentTotalBani are read only inside this branch, so they matter
            // only while a session exists.
            if (state.hasSession) {
                val countLabel = text.productCount(state.productCount)
                CreamCard {
                    Text(text.billInProgress, color = greenDark, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    // The total is kept in bani and formatted for display only here by
                    // MoneyFormat.formatLei; the count label is built first and joined to the
                    // total with a middle dot.
                    Text(
                        "$countLabel · ${MoneyFormat.formatLei(state.currentTotalBani)}",
                        color = inkMuted,
                        fontSize = 16.sp,
                        modifier = Modifier.padding(top = 6.dp, bottom = 14.dp),
                    )
                    PrimaryButton(text.continueBill, onContinue)
                    // The Row with start arrangement puts the delete action at the start of the
                    // card, 8 dp below the continue button.
                    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.Start) {
                        SecondaryButton(text.deleteBill, onDelete)
                    }
                }
            }
        }
    }
}
