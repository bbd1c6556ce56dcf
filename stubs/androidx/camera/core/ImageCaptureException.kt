// Stand-in for CameraX's ImageCaptureException: the error handed to OnImageSavedCallback.onError.
package androidx.camera.core

class ImageCaptureException(message: String, cause: Throwable?) : Exception(message, cause)
