// Stand-in for CameraX's ImageCapture: the shutter writes a frame into the given file (a copy of the image named by
// -Dnotamea.camera.frame or NOTAMEA_CAMERA_FRAME, else a blank white 1200x1600 JPEG) and calls back on the executor.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import java.util.concurrent.Executor

class ImageCapture private constructor() : UseCase() {
    var targetRotation: Int = 0

    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        // The frame is written on the calling thread before the callback is queued, unlike
        // CameraX, which captures from the bound camera.
        val failure = runCatching { writeFrame(options.file) }.exceptionOrNull()
        executor.execute {
            if (failure == null) callback.onImageSaved(OutputFileResults())
            else callback.onError(ImageCaptureException("Could not save the photo: ${failure.message}", failure))
        }
    }

    private fun writeFrame(file: File) {
        val frame = System.getProperty("notamea.camera.frame")?.takeIf { it.isNotBlank() }
            ?: System.getenv("NOTAMEA_CAMERA_FRAME")?.takeIf { it.isNotBlank() }
        if (frame != null) {
            File(frame).copyTo(file, overwrite = true)
            return
        }
        val blank = Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888)
        try {
            blank.eraseColor(Color.WHITE)
            val written = file.outputStream().use { blank.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            check(written) { "JPEG compression failed" }
        } finally {
            blank.recycle()
        }
    }

    class Builder {
        /**
         * The capture mode is ignored here, unlike CameraX, whose builder applies it to the built
         * ImageCapture.
         */
        fun setCaptureMode(captureMode: Int): Builder = this
        fun build(): ImageCapture = ImageCapture()
    }

    class OutputFileOptions private constructor(internal val file: File) {
        class Builder(private val file: File) {
            fun build(): OutputFileOptions = OutputFileOptions(file)
        }
    }

    class OutputFileResults internal constructor()

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    companion object {
        const val CAPTURE_MODE_MAXIMIZE_QUALITY = 0
    }
}
