/*
 * Stand-in for ML Kit text recognition (no registry here serves it): only the members TitleOcr
 * calls. The real reading is done by Debian's tesseract (chi_sim, tsv output) on a worker thread;
 * its words become elements, grouped into lines and blocks as tesseract numbers them. Task and
 * its listeners are the real play-services-tasks.
 */
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.io.File

object TextRecognition {
    fun getClient(options: ChineseTextRecognizerOptions) = TextRecognizer()
}

class TextRecognizer {
    fun process(image: InputImage): Task<Text> {
        val done = TaskCompletionSource<Text>()
        Thread {
            try { done.setResult(tesseract(image.bitmap)) } catch (e: Exception) { done.setException(e) }
        }.start()
        return done.task
    }

    private fun tesseract(bmp: Bitmap): Text {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val p = ProcessBuilder("tesseract", png.path, "-", "-l", "chi_sim", "tsv").start()
            val rows = p.inputStream.bufferedReader().readLines()
            check(p.waitFor() == 0) { "tesseract: " + p.errorStream.bufferedReader().readText() }
            // level block par line word left top width height conf text; level 5 is a word
            val words = rows.drop(1).map { it.split('\t') }
                .filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }
            val blocks = words.groupBy { it[2] }.values.map { inBlock ->
                Text.TextBlock(inBlock.groupBy { it[3] + "/" + it[4] }.values.map { line(it) })
            }
            return Text(blocks)
        } finally {
            png.delete()
        }
    }

    private fun line(ws: List<List<String>>): Text.Line {
        val els = ws.map {
            val (l, t, w, h) = it.subList(6, 10).map(String::toInt)
            Text.Element(it[11].trim(), Rect(l, t, l + w, t + h), emptyList())
        }
        val box = Rect(els[0].boundingBox).apply { els.forEach { union(it.boundingBox!!) } }
        // tesseract gives each Chinese character as a word: no space between two of them
        val han = { c: Char -> Character.UnicodeScript.of(c.code) == Character.UnicodeScript.HAN }
        val text = StringBuilder(els[0].text)
        for (i in 1 until els.size) {
            if (!han(els[i - 1].text.last()) || !han(els[i].text.first())) text.append(' ')
            text.append(els[i].text)
        }
        val corners = arrayOf(Point(box.left, box.top), Point(box.right, box.top),
            Point(box.right, box.bottom), Point(box.left, box.bottom))
        return Text.Line(text.toString(), box, corners, els)
    }
}

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)
    class Line(val text: String, val boundingBox: Rect?, val cornerPoints: Array<Point>?, val elements: List<Element>)
    class Element(val text: String, val boundingBox: Rect?, val symbols: List<Symbol>)
    class Symbol(val text: String, val boundingBox: Rect?)
}
