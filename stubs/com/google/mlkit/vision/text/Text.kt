// Stand-in for ML Kit's Text result: blocks of lines of words, each with its text and bounding box.
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text internal constructor(val textBlocks: List<TextBlock>) {
    class TextBlock internal constructor(val lines: List<Line>)
    class Line internal constructor(val text: String, val boundingBox: Rect?, val elements: List<Element>)
    class Element internal constructor(val text: String, val boundingBox: Rect?)
}
