/*
 * Converts frame pixels into AWT BGR images, optionally shrunk by nearest-neighbour sampling.
 * Video frames follow a fixed path: a full-size conversion, then sizing to even dimensions of at
 * least 64, then a centred, bilinear redraw onto a black canvas in fitToCanvas. The object keeps
 * no state between calls.
 */
package com.velvitix.windows.app.diagnostics

import com.velvitix.recognition.windows.frame.FrameImage
import java.awt.Color
import java.awt.Graphics
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.awt.image.DataBufferByte

object WindowsDiagnosticImageCodec {
    /**
     * Passing the long edge as the limit makes the scale 1, giving a full-size copy.
     */
    fun toBufferedImage(frame: FrameImage): BufferedImage = toBufferedImage(frame, maxOf(frame.width, frame.height))

    fun toBufferedImage(frame: FrameImage, maxLongEdge: Int): BufferedImage {
        require(maxLongEdge > 0) { "maxLongEdge must be positive" }
        // Capped at 1, so frames are only shrunk, never enlarged; for example, 1920x1080 with a
        // limit of 960 gives 0.5 and a 960x540 output.
        val scale = minOf(1.0, maxLongEdge.toDouble() / maxOf(frame.width, frame.height).toDouble())
        // The floor of 1 stops very thin frames from collapsing to zero, which the BufferedImage
        // constructor rejects.
        val targetWidth = (frame.width * scale).toInt().coerceAtLeast(1)
        val targetHeight = (frame.height * scale).toInt().coerceAtLeast(1)
        val output = BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_3BYTE_BGR)
        // Writes go straight into the image's backing bytes; the sequential offsets assume rows
        // packed at three bytes per pixel, which is how a new TYPE_3BYTE_BGR image stores them.
        val target = (output.raster.dataBuffer as DataBufferByte).data

        frame.readPixels { source ->
            var targetOffset = 0
            for (targetY in 0 until targetHeight) {
                // Integer division maps each target pixel to a single source pixel, so target row
                // 3 at half scale reads source row 6.
                val sourceY = targetY * frame.height / targetHeight
                for (targetX in 0 until targetWidth) {
                    val sourceX = targetX * frame.width / targetWidth
                    // Source rows are rowStride bytes apart, and pixels within a row are four
                    // bytes apart.
                    val sourceOffset = sourceY * frame.rowStride + sourceX * 4
                    // Bytes 2, 1 and 0 fill the blue, green and red slots, so the source holds red
                    // first.
                    target[targetOffset++] = source[sourceOffset + 2]
                    target[targetOffset++] = source[sourceOffset + 1]
                    target[targetOffset++] = source[sourceOffset]
                }
            }
        }
        return output
    }

    /**
     * Scales the frame so its short edge is at most [maxShortEdge], with even dimensions
     * of at least [MIN_VIDEO_DIMENSION] pixels, keeping the aspect ratio inside the canvas.
     */
    fun videoFrame(frame: FrameImage, maxShortEdge: Int = 720): BufferedImage {
        // The frame is always converted at full size here; any further resizing happens in
        // fitToCanvas.
        val cropped = toBufferedImage(frame)
        val scale = when {
            minOf(cropped.width, cropped.height) > maxShortEdge -> maxShortEdge.toDouble() / minOf(cropped.width, cropped.height)
            else -> 1.0
        }
        // Small or odd sizes are raised to 64 and then made even, so a 101x50 frame becomes a
        // 100x64 canvas and is letterboxed.
        val width = videoDimension((cropped.width * scale).toInt())
        val height = videoDimension((cropped.height * scale).toInt())
        return fitToCanvas(cropped, width, height)
    }

    /**
     * Width and height are used exactly as given, with neither the even rule nor the minimum
     * applied.
     */
    fun videoFrame(frame: FrameImage, width: Int, height: Int): BufferedImage =
        fitToCanvas(toBufferedImage(frame), width, height)

    private fun fitToCanvas(source: BufferedImage, width: Int, height: Int): BufferedImage {
        require(width > 0 && height > 0)
        // Returns the same image instance when no resize is needed.
        if (width == source.width && height == source.height) return source
        // A single uniform scale keeps the aspect ratio, and the leftover space is split evenly to
        // centre the picture.
        val scale = minOf(width.toDouble() / source.width, height.toDouble() / source.height)
        val drawWidth = (source.width * scale).toInt().coerceAtLeast(1)
        val drawHeight = (source.height * scale).toInt().coerceAtLeast(1)
        val x = (width - drawWidth) / 2
        val y = (height - drawHeight) / 2
        return BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR).also { canvas ->
            canvas.createGraphics().use { graphics ->
                graphics.color = Color.BLACK
                graphics.fillRect(0, 0, width, height)
                graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
                graphics.drawImage(source, x, y, drawWidth, drawHeight, null)
            }
        }
    }

    /**
     * Values below 2 become 2, and odd values drop by one, so 65 becomes 64.
     */
    private fun even(value: Int): Int = value.coerceAtLeast(2).let { if (it % 2 == 0) it else it - 1 }
    private fun videoDimension(value: Int): Int = even(value.coerceAtLeast(MIN_VIDEO_DIMENSION))

    // Runs the block, then always disposes the graphics context.
    private inline fun <T : Graphics> T.use(block: (T) -> Unit) {
        try {
            block(this)
        } finally {
            dispose()
        }
    }

    private const val MIN_VIDEO_DIMENSION = 64
}
