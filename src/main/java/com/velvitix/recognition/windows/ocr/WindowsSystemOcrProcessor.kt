/*
 * Answers keyword queries by running Windows system OCR over a frame region and matching the
 * recognized text. The OCR language is chosen lazily, on the first isAvailable or
 * containsAnyKeyword call. It is the first preferred tag that the native engine supports, and only
 * if the system check passes. That outcome, including no language, is cached for the life of the
 * instance. Each query then turns the fractional region into pixels, reads the frame and passes
 * the pixels to native recognition.
 */
package com.velvitix.recognition.windows.ocr

import com.velvitix.recognition.core.ocr.OcrKeywordMatcher
import com.velvitix.recognition.windows.capture.WindowsSystemProfileProbe
import com.velvitix.recognition.windows.frame.FrameImage

/**
 * Uses the Windows system OCR engine. The selected language is resolved once and cached.
 */
class WindowsSystemOcrProcessor(
    private val preferredLanguageTags: List<String> = listOf("zh-CN", "en-US"),
    private val systemOcrSupported: () -> Boolean = {
        runCatching { WindowsSystemProfileProbe.detect().major >= 10 }.getOrDefault(false)
    },
) : WindowsLuaOcrProcessor {
    private data class PixelRegion(
        val x: Int,
        val y: Int,
        val width: Int,
        val height: Int,
    )

    @Volatile
    private var resolvedLanguageTag: String? = null

    // This separate flag is needed because a null tag is also a cached result, meaning OCR is
    // unavailable.
    @Volatile
    private var languageResolved = false

    override val isAvailable: Boolean
        get() = resolvedLanguageTag() != null

    override fun containsAnyKeyword(
        frame: FrameImage,
        keywords: List<String>,
        region: FloatArray?,
    ): Boolean {
        val languageTag = resolvedLanguageTag() ?: return false
        if (keywords.isEmpty()) {
            return false
        }
        // A region lying outside the frame yields no pixels, so the query returns false without
        // calling OCR.
        val pixelRegion = toPixelRegion(region, frame.width, frame.height) ?: return false
        // Any failure while reading pixels or recognizing text, including a failed library load,
        // becomes null and so a false result.
        val text = runCatching {
            frame.readPixels { pixels ->
                WindowsOcrJni.recognizeRgba(
                    pixels,
                    frame.width,
                    frame.height,
                    frame.rowStride,
                    pixelRegion.x,
                    pixelRegion.y,
                    pixelRegion.width,
                    pixelRegion.height,
                    languageTag,
                )
            }
        }.getOrNull()
        return !text.isNullOrBlank() && OcrKeywordMatcher.containsAny(text, keywords)
    }

    @Synchronized
    private fun resolvedLanguageTag(): String? {
        if (languageResolved) {
            return resolvedLanguageTag
        }
        val supported = systemOcrSupported()
        resolvedLanguageTag = if (supported) {
            // Tags are tried in list order, and a tag whose check throws counts as unsupported.
            preferredLanguageTags.firstOrNull { tag ->
                runCatching { WindowsOcrJni.isLanguageSupported(tag) }.getOrDefault(false)
            }
        } else {
            null
        }
        languageResolved = true
        return resolvedLanguageTag
    }

    private fun toPixelRegion(
        region: FloatArray?,
        frameWidth: Int,
        frameHeight: Int,
    ): PixelRegion? {
        // The region holds fractions for left, top, width and height. A missing or wrongly sized
        // array means the whole frame.
        if (region == null || region.size != 4) {
            return PixelRegion(0, 0, frameWidth, frameHeight)
        }
        val left = maxOf(0, (region[0] * frameWidth).toInt())
        val top = maxOf(0, (region[1] * frameHeight).toInt())
        // Width and height are clipped at the frame edge. For a 1000x500 frame and region 0.9,
        // 0.2, 0.3, 0.5: left is 900, top is 100, width is min(100, 300) = 100 and height is
        // min(400, 250) = 250.
        val width = minOf(frameWidth - left, (region[2] * frameWidth).toInt())
        val height = minOf(frameHeight - top, (region[3] * frameHeight).toInt())
        return if (width <= 0 || height <= 0) {
            null
        } else {
            PixelRegion(left, top, width, height)
        }
    }
}
