/*
 * Holds one set of recognition areas as relative rectangles: named areas, block areas and two OCR
 * lists, plus their source label, version strings and free-form diagnostics.
 */
package com.velvitix.recognition.windows.preprocess

import com.velvitix.recognition.core.preprocess.NativeRelativeRect

/**
 * Every field has an empty default, so a no-argument instance differs from empty() only in its
 * "empty" source and missing reason.
 */
data class WindowsRecognitionAreaSnapshot(
    val areas: Map<String, NativeRelativeRect> = emptyMap(),
    val blockAreas: List<NativeRelativeRect> = emptyList(),
    val ocrAreasGong: List<NativeRelativeRect> = emptyList(),
    val ocrAreasLiangPai: List<NativeRelativeRect> = emptyList(),
    val source: String = "empty",
    val versions: Map<String, String> = emptyMap(),
    val diagnostics: Map<String, Any?> = emptyMap(),
) {
    companion object {
        /** Snapshot without any areas, recording why it is empty under the "reason" diagnostic. */
        fun empty(reason: String = "not_configured"): WindowsRecognitionAreaSnapshot =
            WindowsRecognitionAreaSnapshot(
                source = "windows_minimal",
                diagnostics = mapOf("reason" to reason),
            )
    }
}
