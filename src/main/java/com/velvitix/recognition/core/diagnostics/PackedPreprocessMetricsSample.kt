/*
 * Holds the figures of one preprocessing sample: durations as Doubles in the fields ending in Ms,
 * region, point, split and track counts and areas as Ints, and a native memory estimate in bytes
 * as a Long. Every field defaults to zero, so a sample built without arguments reads as all zeros.
 */
package com.velvitix.recognition.core.diagnostics

data class PackedPreprocessMetricsSample(
    val totalMs: Double = 0.0,
    val sampleMs: Double = 0.0,
    val whiteMaskMs: Double = 0.0,
    val pixelStateScanMs: Double = 0.0,
    val prefixRebuildMs: Double = 0.0,
    val connectedRegionsMs: Double = 0.0,
    val trackMs: Double = 0.0,
    val densitySplitMs: Double = 0.0,
    val regionCount: Int = 0,
    val rawRegionCount: Int = 0,
    val stableRegionCount: Int = 0,
    val suppressedPointCount: Int = 0,
    val excludedPointCount: Int = 0,
    val samplePointCount: Int = 0,
    val densitySplitParentCount: Int = 0,
    val densitySplitChildCount: Int = 0,
    val densitySplitRejectedChildCount: Int = 0,
    val totalRegionArea: Int = 0,
    val maxRegionArea: Int = 0,
    val activeTrackCount: Int = 0,
    val nativeMemoryEstimateBytes: Long = 0L
)
