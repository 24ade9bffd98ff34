/*
 * Blacks out normalized block rectangles on a copy of a frame's pixel bytes and wraps the result
 * as a new frame with the same size, format, stride, timestamp and source.
 */
package com.velvitix.recognition.windows.preprocess

import com.velvitix.recognition.core.preprocess.NativeRelativeRect
import com.velvitix.recognition.windows.frame.FrameImage

/**
 * 把屏蔽矩形涂成纯黑。
 */
class WindowsFrameAreaMasker {
    fun mask(frame: FrameImage, areas: List<NativeRelativeRect>): FrameImage {
        // An empty list returns the input frame itself, without copying.
        if (areas.isEmpty()) return frame
        val bytes = frame.readPixels { it.copyOf() }
        val bytesPerPixel = frame.pixelFormat.bytesPerPixel
        areas.forEach { rect ->
            val rawLeft = (rect.x * frame.width).toInt()
            val rawTop = (rect.y * frame.height).toInt()
            val left = rawLeft.coerceIn(0, frame.width)
            val top = rawTop.coerceIn(0, frame.height)
            val right = (rawLeft + (rect.width * frame.width).toInt())
                .coerceIn(0, frame.width)
            val bottom = (rawTop + (rect.height * frame.height).toInt())
                .coerceIn(0, frame.height)
            for (y in top until bottom) {
                for (x in left until right) {
                    // Rows are addressed by rowStride rather than width times pixel size, so any
                    // row padding is stepped over.
                    val offset = y * frame.rowStride + x * bytesPerPixel
                    bytes[offset] = 0
                    bytes[offset + 1] = 0
                    bytes[offset + 2] = 0
                    // 四字节像素的第四字节是 padding 或 Alpha，填满 255。
                    if (bytesPerPixel > 3) bytes[offset + 3] = 0xFF.toByte()
                }
            }
        }
        return FrameImage.wrapOwned(
            width = frame.width,
            height = frame.height,
            pixelFormat = frame.pixelFormat,
            bytes = bytes,
            rowStride = frame.rowStride,
            timestampMs = frame.timestampMs,
            source = frame.source
        )
    }
}
