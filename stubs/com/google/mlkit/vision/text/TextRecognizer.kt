// Stand-in for ML Kit's TextRecognizer: writes the bitmap to a temporary PNG, runs Debian's tesseract on it
// (`tesseract in.png stdout -l ron+eng tsv`) and groups the TSV words into blocks and lines.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.io.IOException

class TextRecognizer internal constructor() {

    /** Runs tesseract synchronously; the task is already complete when returned. */
    fun process(image: InputImage): Task<Text> =
        try {
            Tasks.forResult(parseTsv(runTesseract(image.bitmap)))
        } catch (e: Exception) {
            Tasks.forException(e)
        }

    fun close() {}
}

/** "ron+eng" when tesseract has Romanian installed, else "eng". */
private val languages: String by lazy {
    val listed = ProcessBuilder("tesseract", "--list-langs").redirectErrorStream(true).start()
    val names = listed.inputStream.bufferedReader().readLines().map { it.trim() }
    listed.waitFor()
    if ("ron" in names) "ron+eng" else "eng"
}

private fun runTesseract(bitmap: Bitmap): String {
    val png = File.createTempFile("ocr", ".png")
    val err = File.createTempFile("ocr", ".err")
    try {
        val written = png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        if (!written) throw IOException("Could not write the bitmap as PNG")
        val process = ProcessBuilder("tesseract", png.path, "stdout", "-l", languages, "tsv")
            .redirectError(err)
            .start()
        val tsv = process.inputStream.bufferedReader().readText()
        val code = process.waitFor()
        if (code != 0) throw IOException("tesseract exited with $code: ${err.readText().trim()}")
        return tsv
    } finally {
        png.delete()
        err.delete()
    }
}

/**
 * TSV columns: level, page_num, block_num, par_num, line_num, word_num, left, top, width, height, conf, text.
 * Word rows (level 5) with text become elements; a line is one (block, par, line), a block one block_num.
 * A line's box is the union of its words' boxes.
 */
internal fun parseTsv(tsv: String): Text {
    class Word(val text: String, val box: Rect)

    val blocks = LinkedHashMap<String, LinkedHashMap<String, MutableList<Word>>>()
    for (row in tsv.lineSequence()) {
        val c = row.split('\t', limit = 12)
        if (c.size < 12 || c[0] != "5") continue
        val text = c[11].trim()
        if (text.isEmpty()) continue
        val left = c[6].toInt()
        val top = c[7].toInt()
        val box = Rect(left, top, left + c[8].toInt(), top + c[9].toInt())
        val lines = blocks.getOrPut("${c[1]}/${c[2]}") { LinkedHashMap() }
        lines.getOrPut("${c[3]}/${c[4]}") { mutableListOf() } += Word(text, box)
    }
    return Text(blocks.values.map { lines ->
        val textLines = lines.values.map { words ->
            Text.Line(
                words.joinToString(" ") { it.text },
                union(words.map { it.box }),
                words.map { Text.Element(it.text, Rect(it.box)) },
            )
        }
        Text.TextBlock(textLines)
    })
}

private fun union(boxes: List<Rect>): Rect = Rect(boxes[0]).apply { boxes.forEach { union(it) } }
