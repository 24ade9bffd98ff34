/*
 * Decides whether an RGBA frame is mostly black by sampling a fixed grid of pixels and counting
 * those whose luminance falls under a threshold, returning as soon as enough dark samples are
 * found.
 */
package com.velvitix.recognition.windows.pipeline

import com.velvitix.recognition.windows.frame.FrameImage
import com.velvitix.recognition.windows.frame.FramePixelFormat

class WindowsBlackScreenClassifier(
    private val sampleWidth: Int = DEFAULT_SAMPLE_SIZE,
    private val sampleHeight: Int = DEFAULT_SAMPLE_SIZE,
    private val blackPixelRatioThreshold: Double = DEFAULT_BLACK_PIXEL_RATIO_THRESHOLD,
    private val luminanceThreshold: Double = DEFAULT_BLACK_LUMINANCE_THRESHOLD,
) {
    init {
        require(sampleWidth > 0 && sampleHeight > 0) { "sample dimensions must be positive" }
        require(blackPixelRatioThreshold in 0.0..1.0) { "black pixel ratio must be between 0 and 1" }
        require(luminanceThreshold >= 0.0) { "luminance threshold must be non-negative" }
    }

    fun isMostlyBlack(frame: FrameImage): Boolean {
        require(frame.pixelFormat == FramePixelFormat.RGBA8888) { "unsupported frame pixel format" }

        return frame.readPixels { bytes ->
            val requiredBlackPixels = (sampleWidth * sampleHeight * blackPixelRatioThreshold).toInt() + 1
            var blackPixels = 0

            for (sampleY in 0 until sampleHeight) {
                // Nearest-neighbour mapping from grid row to frame row; integer division keeps
                // sourceY below frame.height.
                val sourceY = sampleY * frame.height / sampleHeight
                for (sampleX in 0 until sampleWidth) {
                    val sourceX = sampleX * frame.width / sampleWidth
                    // Rows are stepped by rowStride rather than width times four, so padded rows
                    // are read correctly; the alpha byte at offset + 3 is ignored.
                    val offset = sourceY * frame.rowStride + sourceX * FramePixelFormat.RGBA8888.bytesPerPixel
                    val red = bytes[offset].toInt() and 0xFF
                    val green = bytes[offset + 1].toInt() and 0xFF
                    val blue = bytes[offset + 2].toInt() and 0xFF
                    // Rec. 709 luma weights summing to 1.0, so pure white gives 255 and pure black
                    // 0.
                    val luminance = 0.2126 * red + 0.7152 * green + 0.0722 * blue
                    if (luminance < luminanceThreshold) {
                        blackPixels++
                        if (blackPixels >= requiredBlackPixels) {
                            return@readPixels true
                        }
                    }
                }
            }

            // The whole grid was scanned without reaching the required count.
            false
        }
    }

    companion object {
        const val DEFAULT_SAMPLE_SIZE = 64
        const val DEFAULT_BLACK_PIXEL_RATIO_THRESHOLD = 0.85
        const val DEFAULT_BLACK_LUMINANCE_THRESHOLD = 15.0
    }
}
