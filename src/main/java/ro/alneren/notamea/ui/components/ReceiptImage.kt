/*
 * Shows a receipt photo decoded from a stored path and lets the user enlarge it by pinching or by
 * tapping an icon; both write one shared scale that the image's graphics layer reads.
 */
package ro.alneren.notamea.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import ro.alneren.notamea.data.PhotoStore
import ro.alneren.notamea.ui.theme.greenDark

internal val zoomIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Search,
        contentDescription = "M\u0103re\u0219te fotografia",
        tint = greenDark,
    )
}

/** The receipt photo, enlarged by the zoom icon or by pinching. */
@Composable
fun ReceiptImage(path: String, contentDescription: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on path, so decoding happens once per path rather than on each recomposition; a null
    // result shows only the button.
    val bitmap = remember(path) { PhotoStore(context).decode(path, 1600)?.asImageBitmap() }
    // Also keyed on path, so a new photo starts unzoomed.
    var scale by remember(path) { mutableFloatStateOf(1f) }
    // Pan and rotation are ignored; pinches multiply the scale and clamp it, e.g. 3 × 1.5 = 4.5
    // becomes 4.
    val zoom = rememberTransformableState { change, _, _ -> scale = (scale * change).coerceIn(1f, 4f) }
    // Clipping keeps the enlarged image inside the box.
    Box(modifier.clipToBounds()) {
        bitmap?.let {
            Image(
                it,
                contentDescription,
                Modifier.align(Alignment.Center).transformable(zoom)
                    .graphicsLayer(scaleX = scale, scaleY = scale),
            )
        }
        // Any zoom above 1 resets to 1; otherwise the image jumps to 2.5.
        IconButton(onClick = { scale = if (scale > 1f) 1f else 2.5f }, modifier = Modifier.align(Alignment.TopEnd)) {
            zoomIcon()
        }
    }
}
