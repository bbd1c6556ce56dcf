// Stand-in for CameraX's CameraInfo: the stand-in camera has no flash unit.
package androidx.camera.core

class CameraInfo internal constructor() {
    fun hasFlashUnit(): Boolean = false
}
