/*
 * Builds the app's root Compose screen: it collects the view model's UI state, lays a timed splash
 * over the content, switches screens with a crossfade, and shows a banner and at most one dialog
 * at a time. System Back goes first to the splash, then to any open dialog, then to the view
 * model's in-screen navigation. The status and navigation bar colors are set from the current
 * screen. Start actions go through begin, which asks for confirmation when a session already
 * exists, and then runAction, which starts manual entry, opens the photo picker, or opens the
 * camera after a permission check. Launcher results go back into the view model.
 */
package ro.alneren.notamea.ui

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import ro.alneren.notamea.domain.MoneyFormat
import ro.alneren.notamea.ui.components.BannerCard
import ro.alneren.notamea.ui.screens.SplashScreen
import ro.alneren.notamea.ui.theme.cream
import ro.alneren.notamea.ui.theme.greenDark
import ro.alneren.notamea.ui.theme.ink

@Composable
fun NotaApp(viewModel: NotaViewModel) {
    // The State object itself is kept so it can be passed to ScreenRouter and begin. begin reads
    // state.value when it is called, so it sees the current session flag and not a snapshot from
    // an earlier composition.
    val stateHolder = viewModel.ui.collectAsStateWithLifecycle()
    val state by stateHolder
    val context = LocalContext.current
    // Splash: apare la pornire și dispare după 2.6 s.
    var showSplash by remember { mutableStateOf(true) }
    // This runs once when NotaApp enters composition. The splash can end earlier through Back or
    // onContinue, and setting false again afterwards has no effect.
    LaunchedEffect(Unit) {
        // The delay is 2 600 ms, after which the splash is hidden.
        delay(2_600)
        showSplash = false
    }
    // This launcher is used only by runAction, and only when the camera permission is not yet
    // granted. The user's answer arrives here: true opens the camera, false reports the denial.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) viewModel.openCamera() else viewModel.onCameraDenied()
    }
    // The picker gives back null when the user leaves without choosing. That case is reported as a
    // cancelled import, not as a picked photo.
    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) viewModel.onPhotoPicked(uri) else viewModel.onImportCancelled()
    }
    // „Înapoi” în timpul splash-ului doar îl închide.
    BackHandler(enabled = showSplash) { showSplash = false }
    // Interceptează sistemul → "înapoi" navigare-n-interiorul-ecranului
    val navigating = !showSplash && (state.dialog != null || (state.loaded && state.screen != "START"))
    BackHandler(enabled = navigating) {
        // An open dialog comes before screen navigation, so one Back press never both closes a
        // dialog and leaves the screen.
        if (state.dialog != null) viewModel.dismissDialog() else viewModel.back()
    }

    // Bara de stare: verde închis pe splash, start, cameră și info; crem în rest.
    // Iconițele de sistem urmează contrastul cu fundalul.
    val view = LocalView.current
    // darkChrome is true for the splash and for the START, CAMERA and INFO screens.
    val darkChrome = showSplash || state.screen == "START" ||
        state.screen == "CAMERA" || state.screen == "INFO"
    // SideEffect runs after every successful recomposition, so the window bars follow each change
    // of screen or splash.
    SideEffect {
        // If the view's context is not an Activity, the safe cast gives null and the bars are left
        // as they are.
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        @Suppress("DEPRECATION")
        window.statusBarColor = (if (darkChrome) greenDark else cream).toArgb()
        @Suppress("DEPRECATION")
        window.navigationBarColor = cream.toArgb()
        val insets = WindowCompat.getInsetsController(window, view)
        // On dark green the status icons are drawn light, and on cream they are drawn dark.
        insets.isAppearanceLightStatusBars = !darkChrome
        // The navigation bar is always cream, so its icons always use the light-background (dark)
        // style.
        insets.isAppearanceLightNavigationBars = true
    }

    // Banda de sub bara de stare: cerneală pe cameră, verde închis pe
    // splash, start și info, crem în rest.
    val statusBand = if (state.screen == "CAMERA") ink
        else if (showSplash || state.screen == "START" || state.screen == "INFO") greenDark
        else cream

    // The text set comes from state.language. Everything below that reads LocalAppText, including
    // NotaDialogs, picks up a language change on the next recomposition.
    CompositionLocalProvider(LocalAppText provides AppText.of(state.language)) {
    val t = LocalAppText.current
    // Children of this Box are drawn in order: content, then banner, then splash. The splash
    // therefore covers both of the others.
    Box(Modifier.fillMaxSize().background(cream).navigationBarsPadding().imePadding()) {
        Column(Modifier.fillMaxSize()) {
            // fundal sub bara de stare
            Box(
                Modifier.fillMaxWidth().background(statusBand).statusBarsPadding(),
            )

            // weight(1f) gives this area all the height left below the status band.
            Box(Modifier.weight(1f).fillMaxSize()) {
                // Until loading finishes, only a spinner and the app name are shown, and
                // ScreenRouter is not composed at all.
                if (!state.loaded) {
                    Column(
                        modifier = Modifier.align(Alignment.Center),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator(color = greenDark)
                        Text("NotaMea", color = greenDark, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    }
                } else {
                    // The crossfade is keyed on the screen string and lasts 200 ms. During the
                    // fade, the old and new screens are both composed.
                    Crossfade(targetState = state.screen, animationSpec = tween(200), label = "ecran") { screen ->
                        ScreenRouter(viewModel, stateHolder, context, cameraLauncher, galleryLauncher, t)(screen)
                    }
                }
            }
        }

        // The flag argument is true only when the banner text equals the current language's
        // noteDeleted text. A banner stored in another language would therefore not match.
        state.banner?.let { text ->
            BannerCard(
                text,
                viewModel::dismissBanner,
                text == t.noteDeleted,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }

        // The splash is drawn last so it covers everything. onContinue ends it early, just as Back
        // does.
        if (showSplash) {
            SplashScreen(onContinue = { showSplash = false })
        }
    }
    // The dialogs sit outside the Box but inside the provider, so t resolves to the current
    // language. AlertDialog opens in its own window, so its place in this tree does not affect
    // layering.
    NotaDialogs(state, viewModel, RunActionCallback(context, viewModel, cameraLauncher, galleryLauncher))
    }
}

// Actions are matched as literal strings. Any value passed in must equal one of these three, or
// nothing happens.
internal fun runAction(
    context: Context,
    viewModel: NotaViewModel,
    cameraLauncher: ManagedActivityResultLauncher<String, Boolean>,
    galleryLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    action: String,
) {
    // GALLERY limits the picker to images. CAMERA opens the camera at once if permission is
    // already granted. Otherwise it asks for permission, and cameraLauncher's callback then
    // decides.
    when (action) {
        "MANUAL" -> viewModel.startManual()
        "GALLERY" ->
            galleryLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        "CAMERA" ->
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
            ) {
                viewModel.openCamera()
            } else {
                cameraLauncher.launch(android.Manifest.permission.CAMERA)
            }
    }
}

/**
 * Screens call this to start an action. With a session present, only askReplace runs here. The
 * action is carried in the Replace dialog and passed to NotaDialogs' onReplace when the user
 * confirms.
 */
internal fun begin(
    viewModel: NotaViewModel,
    state: State<NotaUiState>,
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<String, Boolean>,
    galleryLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    action: String,
) {
    // O sesiune existentă + acțiune nouă → confirmare înainte să o înlocuiească.
    if (state.value.hasSession) viewModel.askReplace(action)
    else runAction(context, viewModel, cameraLauncher, galleryLauncher, action)
}

@Composable
private fun NotaDialogs(state: NotaUiState, model: NotaViewModel, onReplace: (String) -> Unit) {
    val t = LocalAppText.current
    // dialog is a local val, so the smart cast still holds inside the button lambdas. The Replace
    // confirm reads dialog.action from this captured value even after dismissDialog has cleared
    // the state. Every dialog below sends outside taps and Back to dismissDialog.
    when (val dialog = state.dialog) {
        // With no dialog in state, nothing is composed.
        null -> return
        is UiDialog.Replace -> AlertDialog(
            onDismissRequest = model::dismissDialog,
            confirmButton = {
                TextButton(onClick = { model.dismissDialog(); onReplace(dialog.action) }) {
                    Text(t.replace)
                }
            },
            dismissButton = {
                TextButton(onClick = model::dismissDialog) { Text(t.cancel) }
            },
            title = { Text(t.replaceTitle) },
            text = { Text(t.replaceBody) },
        )
        // DeleteSession, Difference and ReviewFlags are matched as single objects. Replace,
        // DeleteLine, DeletePerson and Notice are type checks that carry data.
        UiDialog.DeleteSession -> AlertDialog(
            onDismissRequest = model::dismissDialog,
            confirmButton = {
                TextButton(onClick = model::confirmDeleteSession) {
                    Text(t.delete)
                }
            },
            dismissButton = {
                TextButton(onClick = model::dismissDialog) { Text(t.cancel) }
            },
            title = { Text(t.deleteBillTitle) },
            text = { Text(t.deleteBillBody) },
        )
        is UiDialog.DeleteLine -> AlertDialog(
            onDismissRequest = model::dismissDialog,
            confirmButton = {
                TextButton(onClick = model::confirmDeleteLine) {
                    // The body shows the line's name with a strike-through.
                    Text(t.delete)
                }
            },
            dismissButton = {
                TextButton(onClick = model::dismissDialog) { Text(t.cancel) }
            },
            title = { Text(t.deleteLineTitle) },
            text = { Text(dialog.name, style = TextStyle(textDecoration = TextDecoration.LineThrough)) },
        )
        is UiDialog.DeletePerson -> AlertDialog(
            onDismissRequest = model::dismissDialog,
            confirmButton = {
                TextButton(onClick = model::confirmDeletePerson) {
                    // The person's name appears in the title, and the body text is fixed.
                    Text(t.remove)
                }
            },
            dismissButton = {
                TextButton(onClick = model::dismissDialog) { Text(t.cancel) }
            },
            title = { Text(t.removePerson(dialog.name)) },
            text = { Text(t.sharesReturn()) },
        )
        // Only the confirm button calls the view model. The correctRows button just closes the
        // dialog and leaves the data unchanged.
        UiDialog.Difference -> AlertDialog(
            onDismissRequest = model::dismissDialog,
            confirmButton = {
                TextButton(onClick = model::acceptCalculatedTotal) {
                    Text(t.acceptCalculated)
                }
            },
            dismissButton = {
                TextButton(onClick = model::dismissDialog) { Text(t.correctRows) }
            },
            title = { Text(t.totalsDiffer) },
            text = {
                Text(t.differenceDialog(
                    state.differenceText ?: "",
                    MoneyFormat.formatLei(state.compareTotalBani)))
            },
        )
        UiDialog.ReviewFlags -> AlertDialog(
            onDismissRequest = model::dismissDialog,
            confirmButton = {
                TextButton(onClick = { model.dismissDialog(); model.afterReviewFlags() }) {
                    Text(t.continueAnyway)
                }
            },
            dismissButton = {
                TextButton(onClick = model::dismissDialog) { Text(t.checkThem) }
            },
            title = { Text(t.reviewFlagsTitle) },
            text = { Text(t.reviewFlagsBody) },
        )
        is UiDialog.Notice -> AlertDialog(
            onDismissRequest = model::dismissDialog,
            confirmButton = { TextButton(onClick = model::dismissDialog) { Text(t.understood) } },
            title = { Text(dialog.title) },
            text = { Text(dialog.body) },
        )
    }
}
