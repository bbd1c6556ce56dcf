// Stand-in for CameraX's PreviewView: a plain FrameLayout (nothing is streamed into it) holding the settings the app makes.
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    var scaleType: ScaleType = ScaleType.FILL_CENTER
    var implementationMode: ImplementationMode = ImplementationMode.COMPATIBLE
    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}

    enum class ScaleType { FILL_CENTER }

    enum class ImplementationMode { COMPATIBLE }
}
