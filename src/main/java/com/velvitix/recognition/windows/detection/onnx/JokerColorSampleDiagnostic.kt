/*
 * Records one card's detector label, final label, status and bounds, plus optional measurements or
 * an error type, and renders them as a nested entry for the stats payload.
 */
package com.velvitix.recognition.windows.detection.onnx

import com.velvitix.recognition.core.inference.RecognitionBounds

data class JokerColorSampleDiagnostic(
    val detectorLabel: String,
    val finalLabel: String,
    val status: String,
    val bounds: RecognitionBounds,
    val redExcess: Double? = null,
    val margin: Double? = null,
    val errorType: String? = null,
) {
    /**
     * A null redExcess, margin or errorType drops its key entirely. Bounds is always present as a
     * map of x, y, width and height.
     */
    fun toPayload(): Map<String, Any?> =
        linkedMapOf(
            "detectorLabel" to detectorLabel,
            "finalLabel" to finalLabel,
            "status" to status,
            "redExcess" to redExcess,
            "margin" to margin,
            "errorType" to errorType,
            "bounds" to
                mapOf(
                    "x" to bounds.x,
                    "y" to bounds.y,
                    "width" to bounds.width,
                    "height" to bounds.height,
                ),
        ).filterValues { it != null }
}
