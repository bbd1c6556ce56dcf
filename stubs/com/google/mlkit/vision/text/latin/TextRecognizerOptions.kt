// Stand-in for ML Kit's Latin TextRecognizerOptions: a marker only; the stand-in recognizer always runs tesseract.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
