/*
 * Draws a word with AWT into an RGBA frame and asks WindowsSystemOcrProcessor whether any keyword
 * appears inside a relative region. The test checks that the search is limited to that region.
 */
package com.velvitix.recognition.windows.ocr

import com.velvitix.recognition.windows.frame.FrameImage
import com.velvitix.recognition.windows.frame.FramePixelFormat
import com.velvitix.recognition.windows.frame.FrameSourceDescriptor
import com.velvitix.recognition.windows.frame.FrameSourceKind
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class WindowsSystemOcrProcessorTest {
    // A white 480x120 frame with "RECORD" drawn in black on its right half.
    private fun frameWithWordOnRight(): FrameImage {
        val image = BufferedImage(480, 120, BufferedImage.TYPE_INT_ARGB)
        image.createGraphics().apply {
            color = Color.WHITE
            fillRect(0, 0, image.width, image.height)
            color = Color.BLACK
            font = Font(Font.SANS_SERIF, Font.BOLD, 48)
            setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            // The text starts at x 260, beyond the 240 midpoint, so the whole word lies in the
            // right half.
            drawString("RECORD", 260, 80)
            dispose()
        }
        val rgba = ByteArray(image.width * image.height * 4)
        // getRGB returns packed ARGB ints. Each one is split into R, G, B, A bytes; toByte keeps
        // the low eight bits, so no mask is needed.
        image.getRGB(0, 0, image.width, image.height, null, 0, image.width).forEachIndexed { index, argb ->
            rgba[index * 4] = (argb shr 16).toByte()
            rgba[index * 4 + 1] = (argb shr 8).toByte()
            rgba[index * 4 + 2] = argb.toByte()
            rgba[index * 4 + 3] = (argb ushr 24).toByte()
        }
        // The stride is width times 4 because each pixel takes four bytes.
        return FrameImage(
            image.width, image.height, FramePixelFormat.RGBA8888, rgba, image.width * 4, 0L,
            FrameSourceDescriptor(FrameSourceKind.SYNTHETIC, "ocr-test"),
        )
    }

    @Test
    fun `finds a rendered word only in the region that holds it`() {
        val processor = WindowsSystemOcrProcessor()
        frameWithWordOnRight().use { frame ->
            assertTrue(processor.isAvailable)
            // The region is x, y, width, height in fractions, so 0.5, 0, 0.5, 1 is the right half.
            // One matching keyword is enough even though "absent" is never found.
            assertTrue(processor.containsAnyKeyword(frame, listOf("absent", "RECORD"), floatArrayOf(0.5f, 0f, 0.5f, 1f)))
            // The left half holds no text, so the same word is not found there.
            assertFalse(processor.containsAnyKeyword(frame, listOf("RECORD"), floatArrayOf(0f, 0f, 0.5f, 1f)))
        }
    }
}
