package com.britevo.mobile

import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TitleOcrTest {
    private fun png(name: String) = Device.png("src/test/resources/screens/$name.png")

    private fun <T> wait(run: ((T) -> Unit) -> Unit): T {
        var got: T? = null
        run { got = it }
        Device.settle { got != null }
        return got!!
    }

    @Test fun readGivesTheCentredNameNearestTheCentre() {
        val s = png("chat_zhang")
        val lines = wait<List<TitleOcr.Line>> { TitleOcr.read(Bitmap.createBitmap(s, 0, 0, s.width, s.height / 8), it) }
        assertEquals("张小明", lines.minBy { it.offCenter }.text)
        assertTrue(lines.size >= 2)
    }

    @Test fun readImageGivesLinesWithCornersAndCharactersLeftToRight() {
        val lines = wait<List<OcrLine>> { TitleOcr.readImage(png("slip"), it) }
        assertEquals(2, lines.size)
        for (l in lines) {
            assertEquals(8, l.box.size)
            assertEquals(l.symbols.map { it.x }.sorted(), l.symbols.map { it.x })
        }
        assertTrue(lines[0].symbols.joinToString("") { it.text }.startsWith("新澳"))
    }
}
