/*
 * Turns a stored photo into positioned OcrToken values. PhotoStore decodes the photo and the ML
 * Kit Latin recognizer reads it. Each recognized line then becomes one or more tokens, in block
 * and line order. The recognizer and the bitmap are released in finally, whether recognition
 * succeeds, fails or is cancelled.
 */
package ro.alneren.notamea.data

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.tasks.await
import ro.alneren.notamea.domain.OcrToken

/**
 * Citește textul din fotografie cu ML Kit (Latin) și îl întoarce ca token-uri poziționate.
 */
class OcrScanner(private val photos: PhotoStore) {

    suspend fun scan(path: String): List<OcrToken> {
        val bitmap = photos.decode(path, 2400)
            ?: error("Imaginea nu poate fi citită")
        val image = InputImage.fromBitmap(bitmap, 0)
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        return try {
            val result = recognizer.process(image).await()
            val tokens = mutableListOf<OcrToken>()
            for (block in result.textBlocks) {
                for (line in block.lines) {
                    val elements = line.elements.filter { it.text.isNotBlank() && it.boundingBox != null }
                    // A line with two or more usable elements gives one token per element. A line
                    // with one usable element or none gives a single token holding the whole
                    // line's text.
                    if (elements.size >= 2) {
                        // Rând cu mai multe elemente: câte un token pentru fiecare element.
                        for (element in elements) {
                            val box = element.boundingBox ?: continue
                            tokens += OcrToken(element.text, box.left, box.top, box.right, box.bottom)
                        }
                    } else {
                        val box = line.boundingBox
                        if (box != null) {
                            tokens += OcrToken(line.text, box.left, box.top, box.right, box.bottom)
                        } else {
                            // Without a line box, a synthetic box is stacked by token count: with
                            // two tokens already collected, it runs from top 80 to bottom 112.
                            tokens += OcrToken(line.text, 0, tokens.size * 40, 400, tokens.size * 40 + 32)
                        }
                    }
                }
            }
            tokens
        } finally {
            recognizer.close()
            bitmap.recycle()
        }
    }
}
