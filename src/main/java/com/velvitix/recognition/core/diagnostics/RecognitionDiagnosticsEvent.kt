/*
 * Records one named diagnostics event with its millisecond timestamp and an optional property map
 * whose values may be null.
 */
package com.velvitix.recognition.core.diagnostics

data class RecognitionDiagnosticsEvent(
    val name: String,
    val timestampMs: Long,
    val properties: Map<String, Any?> = emptyMap(),
)
