// Stand-in for CameraX's Preview: there is no camera stream here, so it only keeps the surface provider it is given.
package androidx.camera.core

class Preview private constructor() : UseCase() {
    var surfaceProvider: SurfaceProvider? = null

    interface SurfaceProvider

    class Builder {
        fun build(): Preview = Preview()
    }
}
