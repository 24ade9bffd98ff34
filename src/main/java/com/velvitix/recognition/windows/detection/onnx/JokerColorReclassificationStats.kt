/*
 * Counts the outcomes of joker color reclassification and renders them as an ordered map for
 * diagnostics. The derived totals are recomputed from the stored counts on each read, and the
 * payload leaves out null entries and limits how many samples it carries.
 */
package com.velvitix.recognition.windows.detection.onnx

data class JokerColorReclassificationStats(
    val totalCount: Int = 0,
    val dToXCount: Int = 0,
    val xToDCount: Int = 0,
    val unchangedCount: Int = 0,
    val lowMarginCount: Int = 0,
    val invalidRoiCount: Int = 0,
    val errorCount: Int = 0,
    val minMargin: Double? = null,
    val lastErrorType: String? = null,
    val samples: List<JokerColorSampleDiagnostic> = emptyList(),
) {
    /**
     * Sums both label flips, so 2 dToX plus 1 xToD gives 3.
     */
    val correctionCount: Int
        get() = dToXCount + xToDCount

    /**
     * Counts the cases where the ROI was invalid or an error occurred.
     */
    val fallbackCount: Int
        get() = invalidRoiCount + errorCount

    /**
     * The keys keep insertion order because filterValues also returns an ordered map. For example,
     * 11 samples give sampleCount 11, samplesTruncatedCount 3 and 8 sample payloads, while 5
     * samples give a truncated count of 0 after coercion.
     */
    fun toPayload(): Map<String, Any?> =
        linkedMapOf(
            "schemaVersion" to 1,
            "algorithm" to "darkest20_red_excess_v1",
            "totalCount" to totalCount,
            "correctionCount" to correctionCount,
            "dToXCount" to dToXCount,
            "xToDCount" to xToDCount,
            "unchangedCount" to unchangedCount,
            "lowMarginCount" to lowMarginCount,
            "invalidRoiCount" to invalidRoiCount,
            "errorCount" to errorCount,
            "fallbackCount" to fallbackCount,
            "minMargin" to minMargin,
            "lastErrorType" to lastErrorType,
            "sampleCount" to samples.size,
            "samplesTruncatedCount" to
                (samples.size - MAX_DIAGNOSTIC_SAMPLES).coerceAtLeast(0),
            "samples" to samples.take(MAX_DIAGNOSTIC_SAMPLES).map { it.toPayload() },
        ).filterValues { it != null }

    private companion object {
        const val MAX_DIAGNOSTIC_SAMPLES = 8
    }
}
