/*
 * Holds the timings and counts from one special-card scan, with every field defaulting to zero,
 * disabled or no error. The three phase timings sum into a total. The payload map lists every
 * field in a fixed order.
 */
package com.velvitix.recognition.core.inference

data class SpecialCardScanStats(
    val enabled: Boolean = false,
    val copyMs: Long = 0,
    val maskMs: Long = 0,
    val searchMs: Long = 0,
    val roiCount: Int = 0,
    val roiPixels: Long = 0,
    val componentCount: Int = 0,
    val candidateCount: Int = 0,
    val windowCount: Long = 0,
    val hitCount: Int = 0,
    val error: String? = null,
) {
    val totalMs: Long get() = copyMs + maskMs + searchMs

    /**
     * The derived total is left out of the payload.
     */
    fun toPayload(): Map<String, Any?> = linkedMapOf(
        "enabled" to enabled,
        "copyMs" to copyMs,
        "maskMs" to maskMs,
        "searchMs" to searchMs,
        "roiCount" to roiCount,
        "roiPixels" to roiPixels,
        "componentCount" to componentCount,
        "candidateCount" to candidateCount,
        "windowCount" to windowCount,
        "hitCount" to hitCount,
        "error" to error,
    )
}
