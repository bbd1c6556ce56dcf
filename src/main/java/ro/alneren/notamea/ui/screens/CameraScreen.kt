/*
 * Three Compose screens for a receipt-photo flow: a live back-camera preview with a shutter and an
 * optional torch, a review of the saved photo, and a busy screen. CameraScreen binds CameraX
 * preview and capture use cases to the current lifecycle owner inside a launched effect, then
 * stores the capture use case, camera control and flash availability in Compose state. The shutter
 * reads that state, so clicks do nothing until binding has succeeded. Each shot goes to a fresh
 * file from newCaptureFile and ends in exactly one of onCaptured with the absolute path or
 * onFailure with a localized message. ConfirmPhotoScreen and ProcessingScreen only render and pass
 * button presses back through their callbacks.
 */
package ro.alneren.notamea.ui.screens

import android.content.Context
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.concurrent.futures.await
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import ro.alneren.notamea.ui.LocalAppText
import ro.alneren.notamea.ui.components.PrimaryButton
import ro.alneren.notamea.ui.components.ReceiptImage
import ro.alneren.notamea.ui.components.SecondaryButton
import ro.alneren.notamea.ui.theme.cream
import ro.alneren.notamea.ui.theme.greenDark
import ro.alneren.notamea.ui.theme.ink
import java.io.File

/** CameraX preview that saves each shot to the file supplied by newCaptureFile. */
@Composable
fun CameraScreen(
    newCaptureFile: () -> File,
    onCaptured: (String) -> Unit,
    onClose: () -> Unit,
    onFailure: (String) -> Unit,
) {
    // t supplies every visible label and the messages passed to onFailure.
    val t = LocalAppText.current
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // The view is remembered so one instance survives recomposition; the AndroidView factory below
    // returns this same instance, and the preview use case is wired to its surface provider.
    // FILL_CENTER crops the feed to fill the screen, and COMPATIBLE makes PreviewView render
    // through a TextureView.
    val previewView = remember {
        PreviewView(context).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
    }
    // Stays null until binding succeeds, so the shutter handler returns early before then or after
    // any setup failure.
    var imageCapture by remember { mutableStateOf<ImageCapture?>(null) }
    var torchOn by remember { mutableStateOf(false) }
    var hasTorch by remember { mutableStateOf(false) }
    // True while a takePicture call is pending; both save callbacks reset it, so a second tap
    // during a save is ignored.
    var capturing by remember { mutableStateOf(false) }
    var cameraControl by remember { mutableStateOf<CameraControl?>(null) }

    // Keyed on lifecycleOwner, so a new owner triggers a rebind. If the provider future fails,
    // cameraMissing is reported and all camera state stays unset.
    LaunchedEffect(lifecycleOwner) {
        val provider = runCatching { ProcessCameraProvider.getInstance(context).await() }
            .getOrElse { onFailure(t.cameraMissing); return@LaunchedEffect }
        val preview = Preview.Builder().build().apply {
            surfaceProvider = previewView.surfaceProvider
        }
        val capture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .build()
        // unbindAll first clears use cases left bound by an earlier run, then the preview and
        // capture use cases are bound together to the back camera; any thrown error reports
        // cameraFailed instead.
        val camera = runCatching {
            provider.unbindAll()
            provider.bindToLifecycle(
                lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture
            )
        }.getOrElse { onFailure(t.cameraFailed); return@LaunchedEffect }

        // Published only after a successful bind, which is what enables the shutter and the torch
        // effect.
        imageCapture = capture
        cameraControl = camera.cameraControl
        // Controls whether the torch button is shown and whether the torch effect calls
        // enableTorch at all.
        hasTorch = camera.cameraInfo.hasFlashUnit()
    }
    // On leaving composition, all use cases are unbound; get() waits on the provider future, and
    // runCatching swallows any error so disposal cannot throw.
    DisposableEffect(Unit) {
        onDispose {
            runCatching { ProcessCameraProvider.getInstance(context).get().unbindAll() }
        }
    }

    // Re-runs whenever the toggle or flash availability changes. If cameraControl is still null,
    // the safe call makes it do nothing.
    LaunchedEffect(torchOn, hasTorch) {
        if (hasTorch) cameraControl?.enableTorch(torchOn)
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())

        // Back/torch row, frame guide and shutter
        Column(
            Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(onClick = onClose) {
                    Text(t.back, color = Color.White, fontSize = 18.sp)
                }
                // Hidden on cameras without a flash unit, so torchOn can only be toggled when
                // enableTorch would be called.
                if (hasTorch) {
                    TextButton(onClick = { torchOn = !torchOn }) {
                        Text(
                            if (torchOn) "✓ ${t.torchOn}" else t.torch,
                            color = Color.White, fontSize = 18.sp,
                        )
                    }
                }
            }
            Column(
                Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    t.frameReceipt,
                    color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(bottom = 10.dp),
                )
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(280.dp)
                        .border(3.dp, Color.White, RoundedCornerShape(20.dp))
                )
            }

            // Shutter: an explicit dark green fill with forced white text.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Click order: require a bound capture, refuse while busy, mark busy, set
                // rotation, create the file, then start the save.
                Button(
                    onClick = {
                        val capture = imageCapture ?: return@Button
                        if (capturing) return@Button
                        capturing = true
                        capture.targetRotation =
                            previewView.display?.rotation ?: android.view.Surface.ROTATION_0
                        val file = newCaptureFile()
                        val options = ImageCapture.OutputFileOptions.Builder(file).build()
                        capture.takePicture(
                            options,
                            ContextCompat.getMainExecutor(context),
                            object : ImageCapture.OnImageSavedCallback {
                                // On success the path of the same file object passed in the
                                // options is handed on.
                                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                                    capturing = false
                                    onCaptured(file.absolutePath)
                                }

                                override fun onError(exception: ImageCaptureException) {
                                    capturing = false
                                    // Removes whatever partial file the failed save may have left
                                    // before reporting photoNotSaved.
                                    file.delete()
                                    onFailure(t.photoNotSaved)
                                }
                            },
                        )
                    },
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = greenDark,
                        contentColor = Color.White,
                    ),
                    modifier = Modifier.clip(CircleShape).height(84.dp),
                ) {
                    // Color.Unspecified lets the text take the white contentColor from the button
                    // colors; it shows "..." while a save is pending.
                    Text(
                        if (capturing) "..." else t.shoot,
                        color = Color.Unspecified,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/** Review step: the user can confirm or re-shoot. */
@Composable
fun ConfirmPhotoScreen(path: String, onUse: () -> Unit, onRetake: () -> Unit) {
    val t = LocalAppText.current
    Column(
        Modifier.fillMaxSize().background(cream).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            t.checkPhoto, fontSize = 26.sp, fontWeight = FontWeight.Bold, color = ink,
        )
        // weight(1f) gives the image all height left after the title and both buttons, so the
        // buttons stay on screen.
        ReceiptImage(
            path,
            t.photoBeforeRead,
            Modifier.weight(1f).fillMaxWidth(),
        )
        PrimaryButton(t.usePhoto, onUse)
        SecondaryButton(t.retake, onRetake)
    }
}

/**
 * Static busy screen with a spinner and two centered messages; it has no state and no callbacks.
 */
@Composable
fun ProcessingScreen() {
    val t = LocalAppText.current
    Column(
        Modifier.fillMaxSize().background(cream).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = greenDark)
        Text(
            t.reading,
            fontSize = 20.sp, fontWeight = FontWeight.SemiBold, color = ink,
            modifier = Modifier.padding(top = 18.dp),
            textAlign = TextAlign.Center,
        )
        Text(
            t.staysOnDevice,
            fontSize = 16.sp, color = ink,
            modifier = Modifier.padding(top = 8.dp),
            textAlign = TextAlign.Center,
        )
    }
}
