package com.velvitix.recognition.core.diagnostics

/**
 * Packed-inference metrics snapshot for diagnostics.
 */
data class PackedInferenceMetricsSnapshot(
    val observationFrameCount: Long,
    val droppedFrameCountByReason: Map<String, Long>,
    val planCountByType: Map<String, Long>,
    val preprocessFrameCount: Long,
    val preprocessTotalMsStats: NumericStatsSnapshot,
    val preprocessSampleMsStats: NumericStatsSnapshot,
    val preprocessWhiteMaskMsStats: NumericStatsSnapshot,
    val preprocessPixelStateScanMsStats: NumericStatsSnapshot,
    val preprocessPrefixRebuildMsStats: NumericStatsSnapshot,
    val preprocessConnectedRegionsMsStats: NumericStatsSnapshot,
    val preprocessTrackMsStats: NumericStatsSnapshot,
    val preprocessDensitySplitMsStats: NumericStatsSnapshot,
    val regionCountStats: NumericStatsSnapshot,
    val rawRegionCountStats: NumericStatsSnapshot,
    val stableRegionCountStats: NumericStatsSnapshot,
    val suppressedPointCountStats: NumericStatsSnapshot,
    val excludedPointCountStats: NumericStatsSnapshot,
    val samplePointCountStats: NumericStatsSnapshot,
    val densitySplitParentCountStats: NumericStatsSnapshot,
    val densitySplitChildCountStats: NumericStatsSnapshot,
    val densitySplitRejectedChildCountStats: NumericStatsSnapshot,
    val totalRegionAreaStats: NumericStatsSnapshot,
    val maxRegionAreaStats: NumericStatsSnapshot,
    val activeTrackCountStats: NumericStatsSnapshot,
    val nativeMemoryBytesStats: NumericStatsSnapshot,
    val planDecisionCountByType: Map<String, Long>,
    val fallbackCountByReason: Map<String, Long>,
    val packingTotalMsStatsByRoute: Map<String, NumericStatsSnapshot>,
    val packingPackMsStatsByRoute: Map<String, NumericStatsSnapshot>,
    val packingClearMsStatsByRoute: Map<String, NumericStatsSnapshot>
) {
    /** True when any frame counter, count map or packing route holds recorded data. */
    val hasData: Boolean
        get() = observationFrameCount > 0L ||
            droppedFrameCountByReason.isNotEmpty() ||
            planCountByType.isNotEmpty() ||
            preprocessFrameCount > 0L ||
            planDecisionCountByType.isNotEmpty() ||
            fallbackCountByReason.isNotEmpty() ||
            packingTotalMsStatsByRoute.isNotEmpty()
}
