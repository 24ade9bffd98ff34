/*
 * Shrinks a captured RGBA frame to fit within 360 by 200 pixels, keeping aspect ratio and never
 * enlarging it, then encodes it as PNG. A nearest-neighbour loop fills a packed ARGB array, which
 * goes into a BufferedImage and through ImageIO.
 */
package com.velvitix.windows.app.runtime

import com.velvitix.recognition.windows.capture.WindowsCaptureFrame
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

public object WindowsCaptureThumbnailEncoder {
    private const val MAX_WIDTH = 360
    private const val MAX_HEIGHT = 200

    fun encode(frame: WindowsCaptureFrame): WindowsCaptureWindowThumbnail? {
        // The 1.0 term stops enlargement; for a 1440x400 frame, min(0.25, 0.5, 1.0) gives 0.25, so
        // 360x100.
        val scale = minOf(
            MAX_WIDTH.toDouble() / frame.width.toDouble(),
            MAX_HEIGHT.toDouble() / frame.height.toDouble(),
            1.0,
        )
        // Truncation can round a very thin side to zero, so each side is kept at least one pixel.
        val thumbnailWidth = (frame.width * scale).toInt().coerceAtLeast(1)
        val thumbnailHeight = (frame.height * scale).toInt().coerceAtLeast(1)
        val pixels = IntArray(thumbnailWidth * thumbnailHeight)

        // Nearest-neighbour downscale of the RGBA frame into packed ARGB pixels.
        for (y in 0 until thumbnailHeight) {
            // Long arithmetic avoids Int overflow in the multiply, and the quotient stays below
            // frame.height.
            val sourceY = ((y.toLong() * frame.height) / thumbnailHeight).toInt()
            for (x in 0 until thumbnailWidth) {
                val sourceX = ((x.toLong() * frame.width) / thumbnailWidth).toInt()
                // rowStride, not width times four, locates each row, so padded rows still index
                // correctly.
                val offset = sourceY * frame.rowStride + sourceX * 4
                val red = frame.rgbaBytes[offset].toInt() and 0xff
                val green = frame.rgbaBytes[offset + 1].toInt() and 0xff
                val blue = frame.rgbaBytes[offset + 2].toInt() and 0xff
                val alpha = frame.rgbaBytes[offset + 3].toInt() and 0xff
                pixels[y * thumbnailWidth + x] = (alpha shl 24) or (red shl 16) or (green shl 8) or blue
            }
        }

        val image = BufferedImage(thumbnailWidth, thumbnailHeight, BufferedImage.TYPE_INT_ARGB)
        image.setRGB(0, 0, thumbnailWidth, thumbnailHeight, pixels, 0, thumbnailWidth)
        val output = ByteArrayOutputStream()
        // ImageIO.write returns false when it finds no PNG writer, and then no thumbnail is
        // returned.
        if (!ImageIO.write(image, "png", output)) return null

        return WindowsCaptureWindowThumbnail(
            pngBytes = output.toByteArray(),
            width = thumbnailWidth,
            height = thumbnailHeight,
            sourceWidth = frame.width,
            sourceHeight = frame.height,
        )
    }
}
