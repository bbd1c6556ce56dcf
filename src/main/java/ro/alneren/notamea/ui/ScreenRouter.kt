/*
 * Turns a screen key into exactly one composable and wires each screen's callbacks to the view
 * model, the context and the two activity-result launchers. The router is built once with these
 * dependencies and then invoked with a key on each recomposition. Reads of state.value are
 * therefore fresh each time, while remember keeps the callback lambdas stable until their keys
 * change. Camera, gallery and manual starts do not call the view model directly; they pass the
 * launchers to begin along with an action key.
 */
package ro.alneren.notamea.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ro.alneren.notamea.ui.screens.AssignScreen
import ro.alneren.notamea.ui.screens.CameraScreen
import ro.alneren.notamea.ui.screens.ConfirmPhotoScreen
import ro.alneren.notamea.ui.screens.InfoScreen
import ro.alneren.notamea.ui.screens.ProcessingScreen
import ro.alneren.notamea.ui.screens.ResultScreen
import ro.alneren.notamea.ui.screens.ReviewScreen
import ro.alneren.notamea.ui.screens.StartScreen
import ro.alneren.notamea.ui.screens.TipScreen

/** Points at the current screen by a String key; unknown keys show the start screen. */
internal class ScreenRouter(
    private val viewModel: NotaViewModel,
    private val state: State<NotaUiState>,
    private val context: Context,
    private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val gallery: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val text: AppText,
) {
    /**
     * The operator form lets a composable call router(key), and only the matched branch's
     * composables and remember slots are active.
     */
    @Composable
    operator fun invoke(screen: String) {
        when (screen) {
            "REVIEW" -> {
                // Passing the State holder rather than its value lets begin read the state at tap
                // time, so the lambda need not be rebuilt whenever the state changes.
                val onCamera = remember(state, viewModel, context, cameraPermission, gallery) { { begin(viewModel, state, context, cameraPermission, gallery, "CAMERA") } }
                val onGallery = remember(state, viewModel, context, cameraPermission, gallery) { { begin(viewModel, state, context, cameraPermission, gallery, "GALLERY") } }
                ReviewScreen(state.value, viewModel, onCamera, onGallery)
            }
            "PROCESSING" -> ProcessingScreen()
            "RESULT" -> ResultScreen(state.value, viewModel)
            "TIP" -> TipScreen(state.value, viewModel)
            "ASSIGN" -> AssignScreen(state.value, viewModel)
            "INFO" -> {
                val onBack = remember(viewModel) { viewModel::closeOverlay }
                // Also keyed on text, so a different AppText instance rebuilds the message lambda.
                val onSite = remember(viewModel, text) { { site: String -> viewModel.showBanner(text.cannotOpenSite(site)) } }
                // Read outside remember, so InfoScreen follows language changes on each
                // recomposition.
                val lang = state.value.language
                val onLang = remember(viewModel) { viewModel::setLanguage }
                InfoScreen(onBack, onSite, lang, onLang)
            }
            "CAMERA" -> {
                val onCapture = remember(viewModel) { viewModel::newCaptureFile }
                val onSelect = remember(viewModel) { viewModel::onCaptured }
                val onClose = remember(viewModel) { viewModel::closeOverlay }
                // The overlay is closed first, then the banner shows the error message.
                val onError = remember(viewModel) { { message: String -> viewModel.closeOverlay(); viewModel.showBanner(message) } }
                CameraScreen(onCapture, onSelect, onClose, onError)
            }
            "CONFIRM" -> {
                // A null pending path becomes an empty string.
                val uri = state.value.pendingPhotoPath.orEmpty()
                val onRetake = remember(viewModel) { viewModel::retake }
                val onConfirm = remember(viewModel) { viewModel::usePendingPhoto }
                ConfirmPhotoScreen(uri, onConfirm, onRetake)
            }
            else -> {
                val onCamera = remember(state, viewModel, context, cameraPermission, gallery) { { begin(viewModel, state, context, cameraPermission, gallery, "CAMERA") } }
                val onGallery = remember(state, viewModel, context, cameraPermission, gallery) { { begin(viewModel, state, context, cameraPermission, gallery, "GALLERY") } }
                // Uses the same begin wiring as the review screen, plus a third action key for
                // manual entry.
                val onManual = remember(state, viewModel, context, cameraPermission, gallery) { { begin(viewModel, state, context, cameraPermission, gallery, "MANUAL") } }
                val onContinue = remember(viewModel) { viewModel::continueSession }
                val onDelete = remember(viewModel) { viewModel::askDeleteSession }
                val onInfo = remember(viewModel) { viewModel::openInfo }
                val onLanguage = remember(viewModel) { viewModel::setLanguage }
                StartScreen(state.value, onCamera, onGallery, onManual, onContinue, onDelete, onInfo, onLanguage)
            }
        }
    }
}
