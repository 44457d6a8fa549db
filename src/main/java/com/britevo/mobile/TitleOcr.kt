/*
 * Runs ML Kit Chinese text recognition on bitmaps and reports results through a callback, passing
 * an empty list when recognition fails. read first tries prepare to grayscale, contrast-stretch,
 * possibly invert, enlarge and pad the strip, then maps each line's box back to strip pixels as a
 * horizontal distance from the center and a vertical position ratio. readImage recognizes the
 * bitmap unchanged and returns each line's four corners plus one center point per character. Both
 * share one lazily created recognizer, which warmUp can initialize ahead of the first real call.
 */
package com.britevo.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import kotlin.math.abs

object TitleOcr {

    /**
     * offCenter is measured in pixels of the strip passed to read, and yRatio runs from 0 at the
     * top of the content to 1 at its bottom, excluding the padding.
     */
    data class Line(val text: String, val offCenter: Float, val yRatio: Float = 0.5f)

    private val recognizer by lazy {
        TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
    }

    /** 用一张白图先跑一次识别，提前加载模型 */
    fun warmUp() {
        runCatching {
            // runCatching only catches exceptions thrown synchronously, and the returned task is
            // never observed.
            val bmp = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
            recognizer.process(InputImage.fromBitmap(bmp, 0))
        }
    }

    /** 返回每行文字，附带相对画面中心的水平偏移和纵向位置比例 */
    fun read(strip: Bitmap, cb: (List<Line>) -> Unit) {
        // 预处理失败也要继续识别,只是没有放大/对比度增强
        val prep = runCatching { prepare(strip) }.getOrNull()
        val input = prep?.bitmap ?: strip
        val factor = prep?.scale ?: 1f
        val pad = prep?.pad ?: 0
        val cx = input.width / 2f
        // 去掉上下白边后的高度，用于计算纵向比例
        val h = (input.height - pad * 2).coerceAtLeast(1).toFloat()
        recognizer.process(InputImage.fromBitmap(input, 0))
            .addOnSuccessListener { vt ->
                val lines = vt.textBlocks.flatMap { it.lines }.map { ln ->
                    val t = ln.text.trim()
                    val r = ln.boundingBox
                    // Dividing by factor converts enlarged pixels back to strip pixels, so at
                    // scale 2 a center 40px from cx gives 20; a line without a box gets half the
                    // width.
                    val off = if (r == null) cx / factor else abs(r.exactCenterX() - cx) / factor
                    val cy = if (r == null) 0.5f else (r.exactCenterY() - pad) / h
                    Line(t, off, cy)
                }.filter { it.text.isNotEmpty() }
                cb(lines)
            }
            .addOnFailureListener { cb(emptyList()) }
    }

    /** 返回每行的四角坐标和逐字符中心点；原文中单词间有空格时补一个空格符号。 */
    fun readImage(bmp: Bitmap, cb: (List<OcrLine>) -> Unit) {
        recognizer.process(InputImage.fromBitmap(bmp, 0))
            .addOnSuccessListener { vt ->
                val lines = vt.textBlocks.flatMap { it.lines }.map { ln ->
                    val chars = mutableListOf<OcrSymbol>()
                    ln.elements.forEachIndexed { i, word ->
                        val wordBox = word.boundingBox ?: return@forEachIndexed
                        // The space is added only when the line text contains the previous word,
                        // one space and this word in sequence; its x lies midway between the last
                        // character's center and this word's left edge.
                        if (i > 0 && chars.isNotEmpty() &&
                            ln.text.contains(ln.elements[i - 1].text + " " + word.text)
                        ) {
                            chars.add(OcrSymbol(" ", (chars.last().x + wordBox.left) / 2, wordBox.exactCenterY()))
                        }
                        val symbols = word.symbols
                        // Per-symbol boxes are used only when every symbol has one and their texts
                        // join to exactly the word text.
                        if (symbols.isNotEmpty() && symbols.all { it.boundingBox != null } &&
                            symbols.joinToString("") { it.text } == word.text
                        ) {
                            // symbol 序列和 text 逐字符一致时，用每个 symbol 自己的框
                            for (sym in symbols) {
                                val sr = sym.boundingBox!!
                                chars.add(OcrSymbol(sym.text, sr.exactCenterX(), sr.exactCenterY()))
                            }
                        } else {
                            // 否则按单词框宽度把 text 平均切分
                            val n = word.text.length.coerceAtLeast(1)
                            // For example, a 60px-wide word at left 100 with 3 characters gets
                            // centers at 110, 130 and 150.
                            val step = wordBox.width().toFloat() / n
                            word.text.forEachIndexed { j, c ->
                                chars.add(OcrSymbol(c.toString(), wordBox.left + (j + 0.5f) * step, wordBox.exactCenterY()))
                            }
                        }
                    }
                    val pts = ln.cornerPoints
                    val r = ln.boundingBox
                    val box = if (pts != null && pts.size == 4) {
                        floatArrayOf(pts[0].x.toFloat(), pts[0].y.toFloat(), pts[1].x.toFloat(), pts[1].y.toFloat(),
                            pts[2].x.toFloat(), pts[2].y.toFloat(), pts[3].x.toFloat(), pts[3].y.toFloat())
                    } else if (r != null) {
                        // The fallback lists the rectangle's corners clockwise from top-left; an
                        // empty array is later filtered out.
                        floatArrayOf(r.left.toFloat(), r.top.toFloat(), r.right.toFloat(), r.top.toFloat(),
                            r.right.toFloat(), r.bottom.toFloat(), r.left.toFloat(), r.bottom.toFloat())
                    } else {
                        FloatArray(0)
                    }
                    OcrLine(box, chars)
                }
                // 去掉没有坐标或没有字符的行
                cb(lines.filter { it.box.isNotEmpty() && it.symbols.isNotEmpty() })
            }
            .addOnFailureListener { cb(emptyList()) }
    }

    /**
     * 灰度 + 按低/高 2% 百分位拉伸对比度,暗底时反相成浅底黑字,
     * 按高度放大后四周加白边。
     */
    private fun prepare(src: Bitmap): Prepared {
        val w = src.width; val h = src.height
        val px = IntArray(w * h)
        src.getPixels(px, 0, w, 0, 0, w, h)
        val gray = IntArray(px.size)
        var sum = 0L
        for (i in px.indices) {
            val v = px[i]
            // Integer luma with 0.299/0.587/0.114 weights, in the range 0 to 255.
            val y = ((v shr 16 and 0xFF) * 299 + (v shr 8 and 0xFF) * 587 + (v and 0xFF) * 114) / 1000
            gray[i] = y; sum += y
        }
        // A mean brightness below 128 marks a dark background, so the output is inverted to keep
        // the background light and match the white padding.
        val invert = sum / gray.size.coerceAtLeast(1) < 128

        // 亮度直方图 → 去 2% 低/高端求 lo/hi 再拉伸
        val hist = IntArray(256); for (g in gray) hist[g]++
        val cut = px.size * 0.02
        // For example, with 10000 pixels cut is 200, and lo stops at the first level where the
        // cumulative count from the dark end reaches 200; hi does the same from the bright end.
        var acc = 0; var lo = 0
        while (lo < 255) { val c = hist[lo]; if (acc + c >= cut) break; acc += c; lo++ }
        acc = 0; var hi = 255
        while (hi > 0) { val c = hist[hi]; if (acc + c >= cut) break; acc += c; hi-- }
        // Keeps the division defined when the image is nearly uniform and lo meets or passes hi.
        val span = (hi - lo).coerceAtLeast(1)

        for (i in px.indices) {
            // With lo = 30 and hi = 230, gray 130 maps to 127; values outside lo..hi clamp to 0 or
            // 255.
            var v = (((gray[i] - lo) * 255) / span).coerceIn(0, 255)
            if (invert) v = 255 - v
            px[i] = (0xFF shl 24) or (v shl 16) or (v shl 8) or v
        }
        val mono = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
        // 高度放大到约 200px，倍数限制在 1~2 倍
        val scale = (200f / h).coerceIn(1f, 2f)
        val scaled = Bitmap.createScaledBitmap(mono, (w * scale).toInt(), (h * scale).toInt(), true)
        val pad = 16
        val out = Bitmap.createBitmap(scaled.width + pad * 2, scaled.height + pad * 2, Bitmap.Config.ARGB_8888)
        Canvas(out).apply {
            drawColor(Color.WHITE)
            drawBitmap(scaled, pad.toFloat(), pad.toFloat(), null)
        }
        return Prepared(out, scale, pad)
    }

    private class Prepared(val bitmap: Bitmap, val scale: Float, val pad: Int)
}
