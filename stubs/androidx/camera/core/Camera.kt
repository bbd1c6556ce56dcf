// Stand-in for CameraX's Camera: what bindToLifecycle returns, giving the control and info below.
package androidx.camera.core

class Camera internal constructor() {
    val cameraControl = CameraControl()
    val cameraInfo = CameraInfo()
}
