// Stand-in for ML Kit's TextRecognition entry point: hands out the tesseract-backed TextRecognizer.
package com.google.mlkit.vision.text

import com.google.mlkit.vision.text.latin.TextRecognizerOptions

object TextRecognition {
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}
