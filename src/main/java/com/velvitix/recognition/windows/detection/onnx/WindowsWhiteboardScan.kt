/*
 * Holds one whiteboard scan's outcome and flattens it into a map for reporting.
 */
package com.velvitix.recognition.windows.detection.onnx

import com.velvitix.recognition.core.inference.SpecialCardHit

data class WindowsWhiteboardScan(
    val hits: List<SpecialCardHit> = emptyList(),
    val enabled: Boolean = false,
    val totalMs: Double = 0.0,
    val nativeHeader: List<Double> = emptyList(),
    val skippedReason: String? = null,
    val error: String? = null,
) {
    /**
     * Keys keep insertion order, and hits are reported only as a count.
     */
    fun toPayload(): Map<String, Any?> = linkedMapOf(
        "enabled" to enabled,
        "totalMs" to totalMs,
        "hitCount" to hits.size,
        "nativeHeader" to nativeHeader,
        "skippedReason" to skippedReason,
        "error" to error,
    )
}
