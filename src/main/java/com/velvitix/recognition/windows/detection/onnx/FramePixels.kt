/*
 * Keeps a frame's pixel bytes together with its row stride and bytes per pixel, and copies a
 * rectangular region out as packed ARGB ints. The bytes are read once at construction, so later
 * copies use that one snapshot.
 */
package com.velvitix.recognition.windows.detection.onnx

import com.velvitix.recognition.windows.frame.FrameImage

internal class FramePixels(frame: FrameImage) {
    val width: Int = frame.width
    val height: Int = frame.height
    /**
     * The identity lambda hands back the frame's bytes as given, and every read in getPixels
     * indexes into this array.
     */
    private val bytes: ByteArray = frame.readPixels { it }
    private val rowStride: Int = frame.rowStride
    private val bytesPerPixel: Int = frame.pixelFormat.bytesPerPixel

    /**
     * Writes row y of the region starting at destination index offset + y * stride. Nothing is
     * clipped, so the region must lie inside the frame and destination must hold offset + (height
     * - 1) * stride + width entries.
     */
    fun getPixels(
        destination: IntArray,
        offset: Int,
        stride: Int,
        left: Int,
        top: Int,
        width: Int,
        height: Int,
    ) {
        for (y in 0 until height) {
            for (x in 0 until width) {
                // With rowStride 4000 and 4 bytes per pixel, the pixel at column 10 of row 2
                // starts at 2 * 4000 + 10 * 4 = 8040. Only the first three bytes of each pixel are
                // read.
                val sourceOffset = (top + y) * rowStride + (left + x) * bytesPerPixel
                val red = bytes[sourceOffset].toInt() and 0xff
                val green = bytes[sourceOffset + 1].toInt() and 0xff
                val blue = bytes[sourceOffset + 2].toInt() and 0xff
                // Pack as opaque ARGB.
                destination[offset + y * stride + x] =
                    (0xff000000.toInt()) or (red shl 16) or (green shl 8) or blue
            }
        }
    }
}
