package com.velvitix.recognition.core.diagnostics

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Every field is an atomic or a concurrent map, so the record methods can be called from several
 * threads. Fields are updated and read one at a time, so a snapshot taken during a record call may
 * include only part of that call.
 */
class PackedInferenceMetrics {
    private val observations = AtomicLong(0)
    private val preprocessFrames = AtomicLong(0)
    /**
     * Keys are free-form strings. Each distinct key gets its own entry, and it stays until reset.
     */
    private val dropped = ConcurrentHashMap<String, AtomicLong>()
    private val plans = ConcurrentHashMap<String, AtomicLong>()
    private val planDecisions = ConcurrentHashMap<String, AtomicLong>()
    private val fallbackReasons = ConcurrentHashMap<String, AtomicLong>()
    private val preprocessTotalMs = NumericStatsAccumulator()
    private val preprocessSampleMs = NumericStatsAccumulator()
    private val preprocessWhiteMaskMs = NumericStatsAccumulator()
    private val preprocessPixelStateScanMs = NumericStatsAccumulator()
    private val preprocessPrefixRebuildMs = NumericStatsAccumulator()
    private val preprocessConnectedRegionsMs = NumericStatsAccumulator()
    private val preprocessTrackMs = NumericStatsAccumulator()
    private val preprocessDensitySplitMs = NumericStatsAccumulator()
    private val regionCount = NumericStatsAccumulator()
    private val rawRegionCount = NumericStatsAccumulator()
    private val stableRegionCount = NumericStatsAccumulator()
    private val suppressedPointCount = NumericStatsAccumulator()
    private val excludedPointCount = NumericStatsAccumulator()
    private val samplePointCount = NumericStatsAccumulator()
    private val densitySplitParentCount = NumericStatsAccumulator()
    private val densitySplitChildCount = NumericStatsAccumulator()
    private val densitySplitRejectedChildCount = NumericStatsAccumulator()
    private val totalRegionArea = NumericStatsAccumulator()
    private val maxRegionArea = NumericStatsAccumulator()
    private val activeTrackCount = NumericStatsAccumulator()
    private val nativeMemoryBytes = NumericStatsAccumulator()
    private val packingTotalMsByRoute = ConcurrentHashMap<String, NumericStatsAccumulator>()
    private val packingPackMsByRoute = ConcurrentHashMap<String, NumericStatsAccumulator>()
    private val packingClearMsByRoute = ConcurrentHashMap<String, NumericStatsAccumulator>()

    fun recordObservation(planType: String, detections: Int) {
        // Apart from calls still in progress, the per-plan counts in plans add up to this total,
        // because both are bumped on every call.
        observations.incrementAndGet()
        counter(plans, planType).incrementAndGet()
    }

    fun recordDropped(reason: String) {
        counter(dropped, reason).incrementAndGet()
    }

    fun recordPreprocess(sample: PackedPreprocessMetricsSample) {
        // Each accumulator below gets exactly one value per call, so this count matches the number
        // of frames behind every preprocess statistic.
        preprocessFrames.incrementAndGet()
        preprocessTotalMs.add(sample.totalMs)
        preprocessSampleMs.add(sample.sampleMs)
        preprocessWhiteMaskMs.add(sample.whiteMaskMs)
        preprocessPixelStateScanMs.add(sample.pixelStateScanMs)
        preprocessPrefixRebuildMs.add(sample.prefixRebuildMs)
        preprocessConnectedRegionsMs.add(sample.connectedRegionsMs)
        preprocessTrackMs.add(sample.trackMs)
        preprocessDensitySplitMs.add(sample.densitySplitMs)
        regionCount.add(sample.regionCount)
        rawRegionCount.add(sample.rawRegionCount)
        stableRegionCount.add(sample.stableRegionCount)
        suppressedPointCount.add(sample.suppressedPointCount)
        excludedPointCount.add(sample.excludedPointCount)
        samplePointCount.add(sample.samplePointCount)
        densitySplitParentCount.add(sample.densitySplitParentCount)
        densitySplitChildCount.add(sample.densitySplitChildCount)
        densitySplitRejectedChildCount.add(sample.densitySplitRejectedChildCount)
        totalRegionArea.add(sample.totalRegionArea)
        maxRegionArea.add(sample.maxRegionArea)
        activeTrackCount.add(sample.activeTrackCount)
        nativeMemoryBytes.add(sample.nativeMemoryEstimateBytes)
    }

    fun recordPlanDecision(decision: String) {
        counter(planDecisions, decision).incrementAndGet()
    }

    fun recordFallback(reason: String) {
        counter(fallbackReasons, reason).incrementAndGet()
    }

    fun recordPacking(routeKey: String, sample: PackedTimingMetricsSample) {
        // A route's three accumulators are created on its first packing sample, so a route shows
        // up in all three maps or in none.
        stats(packingTotalMsByRoute, routeKey).add(sample.totalMs)
        stats(packingPackMsByRoute, routeKey).add(sample.packMs)
        stats(packingClearMsByRoute, routeKey).add(sample.clearMs)
    }

    fun snapshot(): PackedInferenceMetricsSnapshot {
        // The counter maps are copied into plain Long values here, so later record calls do not
        // change a snapshot that has already been returned.
        return PackedInferenceMetricsSnapshot(
            observations = observations.get(),
            dropped = dropped.mapValues { it.value.get() },
            planTypes = plans.mapValues { it.value.get() },
            preprocessFrames = preprocessFrames.get(),
            preprocessTotalMs = preprocessTotalMs.snapshot(),
            preprocessSampleMs = preprocessSampleMs.snapshot(),
            preprocessWhiteMaskMs = preprocessWhiteMaskMs.snapshot(),
            preprocessPixelStateScanMs = preprocessPixelStateScanMs.snapshot(),
            preprocessPrefixRebuildMs = preprocessPrefixRebuildMs.snapshot(),
            preprocessConnectedRegionsMs = preprocessConnectedRegionsMs.snapshot(),
            preprocessTrackMs = preprocessTrackMs.snapshot(),
            preprocessDensitySplitMs = preprocessDensitySplitMs.snapshot(),
            regionCount = regionCount.snapshot(),
            rawRegionCount = rawRegionCount.snapshot(),
            stableRegionCount = stableRegionCount.snapshot(),
            suppressedPointCount = suppressedPointCount.snapshot(),
            excludedPointCount = excludedPointCount.snapshot(),
            samplePointCount = samplePointCount.snapshot(),
            densitySplitParentCount = densitySplitParentCount.snapshot(),
            densitySplitChildCount = densitySplitChildCount.snapshot(),
            densitySplitRejectedChildCount = densitySplitRejectedChildCount.snapshot(),
            totalRegionArea = totalRegionArea.snapshot(),
            maxRegionArea = maxRegionArea.snapshot(),
            activeTrackCount = activeTrackCount.snapshot(),
            nativeMemoryBytes = nativeMemoryBytes.snapshot(),
            planDecisions = planDecisions.mapValues { it.value.get() },
            fallbackReasons = fallbackReasons.mapValues { it.value.get() },
            packingTotalMsByRoute = packingTotalMsByRoute.mapValues { it.value.snapshot() },
            packingPackMsByRoute = packingPackMsByRoute.mapValues { it.value.snapshot() },
            packingClearMsByRoute = packingClearMsByRoute.mapValues { it.value.snapshot() }
        )
    }

    /**
     * Keyed maps are emptied rather than zeroed. Their keys disappear from the next snapshot until
     * they are recorded again. Fields are cleared one by one, so a record call running at the same
     * time can survive in some fields and not in others.
     */
    fun reset() {
        observations.set(0)
        preprocessFrames.set(0)
        dropped.clear()
        plans.clear()
        planDecisions.clear()
        fallbackReasons.clear()
        preprocessTotalMs.clear()
        preprocessSampleMs.clear()
        preprocessWhiteMaskMs.clear()
        preprocessPixelStateScanMs.clear()
        preprocessPrefixRebuildMs.clear()
        preprocessConnectedRegionsMs.clear()
        preprocessTrackMs.clear()
        preprocessDensitySplitMs.clear()
        regionCount.clear()
        rawRegionCount.clear()
        stableRegionCount.clear()
        suppressedPointCount.clear()
        excludedPointCount.clear()
        samplePointCount.clear()
        densitySplitParentCount.clear()
        densitySplitChildCount.clear()
        densitySplitRejectedChildCount.clear()
        totalRegionArea.clear()
        maxRegionArea.clear()
        activeTrackCount.clear()
        nativeMemoryBytes.clear()
        packingTotalMsByRoute.clear()
        packingPackMsByRoute.clear()
        packingClearMsByRoute.clear()
    }

    // Atomic get-or-create via putIfAbsent on the concurrent map
    private fun counter(map: ConcurrentHashMap<String, AtomicLong>, key: String): AtomicLong {
        return map.getOrPut(key) { AtomicLong(0) }
    }

    private fun stats(
        map: ConcurrentHashMap<String, NumericStatsAccumulator>,
        key: String
    ): NumericStatsAccumulator {
        // If two threads create the same key at once, only one accumulator is stored and both
        // callers get it back. The spare one is discarded, so neither thread's first sample goes
        // into an accumulator that is thrown away.
        return map.getOrPut(key) { NumericStatsAccumulator() }
    }
}
