/*
 * Bridges to native Windows OCR. The first use of this object loads the bundled DLL before any
 * external call runs.
 */
package com.velvitix.recognition.windows.ocr

object WindowsOcrJni {
    init {
        WindowsOcrNativeLibrary.ensureLoaded()
    }

    external fun isLanguageSupported(languageTag: String): Boolean

    external fun recognizeRgba(
        rgba: ByteArray,
        frameWidth: Int,
        frameHeight: Int,
        rowStride: Int,
        regionX: Int,
        regionY: Int,
        regionWidth: Int,
        regionHeight: Int,
        languageTag: String,
    ): String?
}
