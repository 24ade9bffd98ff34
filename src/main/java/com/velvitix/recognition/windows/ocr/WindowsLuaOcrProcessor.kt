/*
 * Defines how Lua scripts ask whether any keyword appears as OCR text in a frame, optionally
 * within a region. It also provides a shared fallback for when OCR cannot be used.
 */
package com.velvitix.recognition.windows.ocr

import com.velvitix.recognition.windows.frame.FrameImage

/**
 * OCR keyword lookup used by Lua scripts on Windows frames.
 */
interface WindowsLuaOcrProcessor {
    val isAvailable: Boolean

    fun containsAnyKeyword(
        frame: FrameImage,
        keywords: List<String>,
        region: FloatArray?,
    ): Boolean

    companion object {
        /**
         * This fallback reports itself unavailable and never finds a keyword.
         */
        val UNAVAILABLE: WindowsLuaOcrProcessor = object : WindowsLuaOcrProcessor {
            override val isAvailable: Boolean
                get() = false

            override fun containsAnyKeyword(
                frame: FrameImage,
                keywords: List<String>,
                region: FloatArray?,
            ): Boolean = false
        }
    }
}
