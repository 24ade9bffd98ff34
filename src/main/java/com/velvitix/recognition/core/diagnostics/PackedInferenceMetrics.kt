/*
 * Collects diagnostic counts and timing statistics for packed inference and hands them out as a
 * PackedInferenceMetricsSnapshot. Whole-run frame totals are held in AtomicLongs. Per-reason and
 * per-type tallies are held in concurrent maps of AtomicLong that are filled on first use.
 * Per-frame measurements go into NumericStatsAccumulator instances, and packing timings are
 * further split by route key. The record methods can be called in any order; snapshot copies the
 * current state, and reset returns every counter, accumulator and keyed map to empty.
 */
package com.velvitix.recognition.core.diagnostics

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class PackedInferenceMetrics {
    /**
     * Incremented once per recordObservation call, alongside the per-type count in plans. For
     * example, plan types A, A, B give 3 here and {A=2, B=1} in plans when no call is in progress.
     */
    private val observations = AtomicLong(0)
    /**
     * Counts recordPreprocess calls only, independent of observations, so it equals the number of
     * values each preprocess accumulator has received since the last reset.
     */
    private val preprocessFrames = AtomicLong(0)
    /**
     * Each distinct reason or type string gets its own AtomicLong the first time it is recorded
     * and keeps it until reset. A key that was never recorded is absent from the snapshot rather
     * than shown as zero.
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
    /**
     * Region and point tallies from preprocess samples; each of these accumulators receives
     * exactly one value per recordPreprocess call.
     */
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
    /**
     * Per-route packing timings. recordPacking creates the accumulator for a route in all three
     * maps and writes to all three for the same key.
     */
    private val packingTotalMsByRoute = ConcurrentHashMap<String, NumericStatsAccumulator>()
    private val packingPackMsByRoute = ConcurrentHashMap<String, NumericStatsAccumulator>()
    private val packingClearMsByRoute = ConcurrentHashMap<String, NumericStatsAccumulator>()

    fun recordObservation(planType: String, detections: Int) {
        observations.incrementAndGet()
        counter(plans, planType).incrementAndGet()
    }

    fun recordDropped(reason: String) {
        counter(dropped, reason).incrementAndGet()
    }

    fun recordPreprocess(sample: PackedPreprocessMetricsSample) {
        // The frame counter advances once per sample, and every accumulator below is fed once from
        // the same sample.
        preprocessFrames.incrementAndGet()
        preprocessTotalMs.add(sample.totalMs)
        preprocessSampleMs.add(sample.sampleMs)
        preprocessWhiteMaskMs.add(sample.whiteMaskMs)
        preprocessPixelStateScanMs.add(sample.pixelStateScanMs)
        preprocessPrefixRebuildMs.add(sample.prefixRebuildMs)
        preprocessConnectedRegionsMs.add(sample.connectedRegionsMs)
        preprocessTrackMs.add(sample.trackMs)
        preprocessDensitySplitMs.add(sample.densitySplitMs)
        // Counts, areas and the memory estimate are converted to Double so they share the
        // accumulator type used for millisecond timings.
        regionCount.add(sample.regionCount.toDouble())
        rawRegionCount.add(sample.rawRegionCount.toDouble())
        stableRegionCount.add(sample.stableRegionCount.toDouble())
        suppressedPointCount.add(sample.suppressedPointCount.toDouble())
        excludedPointCount.add(sample.excludedPointCount.toDouble())
        samplePointCount.add(sample.samplePointCount.toDouble())
        densitySplitParentCount.add(sample.densitySplitParentCount.toDouble())
        densitySplitChildCount.add(sample.densitySplitChildCount.toDouble())
        densitySplitRejectedChildCount.add(sample.densitySplitRejectedChildCount.toDouble())
        totalRegionArea.add(sample.totalRegionArea.toDouble())
        maxRegionArea.add(sample.maxRegionArea.toDouble())
        activeTrackCount.add(sample.activeTrackCount.toDouble())
        nativeMemoryBytes.add(sample.nativeMemoryEstimateBytes.toDouble())
    }

    fun recordPlanDecision(decision: String) {
        counter(planDecisions, decision).incrementAndGet()
    }

    fun recordFallback(reason: String) {
        counter(fallbackReasons, reason).incrementAndGet()
    }

    fun recordPacking(routeKey: String, sample: PackedTimingMetricsSample) {
        // Each call adds one value to each of the route's three accumulators, so for a given route
        // their sample counts stay equal between resets.
        stats(packingTotalMsByRoute, routeKey).add(sample.totalMs)
        stats(packingPackMsByRoute, routeKey).add(sample.packMs)
        stats(packingClearMsByRoute, routeKey).add(sample.clearMs)
    }

    /**
     * mapValues builds new maps holding the current Long values and accumulator snapshots, so
     * later recording does not alter a returned snapshot's maps. Each field is read separately, so
     * calls recorded while this runs may show up in some fields and not in others.
     */
    fun snapshot(): PackedInferenceMetricsSnapshot {
        return PackedInferenceMetricsSnapshot(
            observationFrameCount = observations.get(),
            droppedFrameCountByReason = dropped.mapValues { it.value.get() },
            planCountByType = plans.mapValues { it.value.get() },
            preprocessFrameCount = preprocessFrames.get(),
            preprocessTotalMsStats = preprocessTotalMs.snapshot(),
            preprocessSampleMsStats = preprocessSampleMs.snapshot(),
            preprocessWhiteMaskMsStats = preprocessWhiteMaskMs.snapshot(),
            preprocessPixelStateScanMsStats = preprocessPixelStateScanMs.snapshot(),
            preprocessPrefixRebuildMsStats = preprocessPrefixRebuildMs.snapshot(),
            preprocessConnectedRegionsMsStats = preprocessConnectedRegionsMs.snapshot(),
            preprocessTrackMsStats = preprocessTrackMs.snapshot(),
            preprocessDensitySplitMsStats = preprocessDensitySplitMs.snapshot(),
            regionCountStats = regionCount.snapshot(),
            rawRegionCountStats = rawRegionCount.snapshot(),
            stableRegionCountStats = stableRegionCount.snapshot(),
            suppressedPointCountStats = suppressedPointCount.snapshot(),
            excludedPointCountStats = excludedPointCount.snapshot(),
            samplePointCountStats = samplePointCount.snapshot(),
            densitySplitParentCountStats = densitySplitParentCount.snapshot(),
            densitySplitChildCountStats = densitySplitChildCount.snapshot(),
            densitySplitRejectedChildCountStats = densitySplitRejectedChildCount.snapshot(),
            totalRegionAreaStats = totalRegionArea.snapshot(),
            maxRegionAreaStats = maxRegionArea.snapshot(),
            activeTrackCountStats = activeTrackCount.snapshot(),
            nativeMemoryBytesStats = nativeMemoryBytes.snapshot(),
            planDecisionCountByType = planDecisions.mapValues { it.value.get() },
            fallbackCountByReason = fallbackReasons.mapValues { it.value.get() },
            packingTotalMsStatsByRoute = packingTotalMsByRoute.mapValues { it.value.snapshot() },
            packingPackMsStatsByRoute = packingPackMsByRoute.mapValues { it.value.snapshot() },
            packingClearMsStatsByRoute = packingClearMsByRoute.mapValues { it.value.snapshot() }
        )
    }

    /**
     * The keyed maps are cleared entirely rather than zeroed, so after a reset the snapshot lists
     * no reasons, types or routes until they are recorded again.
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

    /**
     * Follows the same get-or-create pattern as counter, applied to per-route accumulators. When
     * two callers race on a new key, both receive the instance actually stored in the map.
     */
    private fun stats(
        map: ConcurrentHashMap<String, NumericStatsAccumulator>,
        key: String
    ): NumericStatsAccumulator {
        return map.getOrPut(key) { NumericStatsAccumulator() }
    }
}
