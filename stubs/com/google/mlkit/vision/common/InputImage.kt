// Stand-in for ML Kit's InputImage: only holds the bitmap (turned upright) for the stand-in TextRecognizer.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.Matrix

class InputImage private constructor(internal val bitmap: Bitmap) {
    companion object {
        /** rotationDegrees is how far the bitmap must be turned clockwise to stand upright. */
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            if (rotationDegrees % 360 == 0) return InputImage(bitmap)
            val turn = Matrix().apply { postRotate(rotationDegrees.toFloat()) }
            return InputImage(Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, turn, true))
        }
    }
}
