// Stand-in for CameraX's CameraSelector: only the back-camera choice the app asks for.
package androidx.camera.core

class CameraSelector private constructor() {
    companion object {
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}
