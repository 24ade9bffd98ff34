/*
 * Groups frame samples, dropped frames and failures into fixed time windows, and reports each
 * window as one summary event through eventSink. Each recording call first opens a window if none
 * is active. It then emits and resets if the timestamp is at least windowMs past the window start,
 * and only then records the new data, so the event that crosses the boundary counts toward the
 * next window. startSession and finishSession bracket the properties that are copied into every
 * payload, while discardSession clears the state without emitting. All public methods synchronize
 * on the instance, because they share the mutable window state below.
 */
package com.velvitix.windows.app.runtime

import androidx.compose.runtime.internal.StabilityInferred
import kotlin.math.ceil

@StabilityInferred(parameters = 0)
class WindowsInferencePerformanceAggregator(
    private val eventSink: (String, Map<String, Any?>) -> Unit,
    private val diagnosticDroppedEventCount: () -> Long = { 0L },
    private val memorySnapshot: () -> Map<String, Any?> = { emptyMap() },
    private val windowMs: Long = DEFAULT_WINDOW_MS,
) {
    private var active = false
    private var windowStartedAtMs = 0L
    // Time of the last inference in this window. It is null after every reset, so the first
    // inference of a window adds no interval.
    private var previousInferenceAtMs: Long? = null
    private val samples = mutableListOf<WindowsInferencePerformanceSample>()
    private val inferenceIntervalsMs = mutableListOf<Long>()
    private val droppedFramesByReason = linkedMapOf<String, Long>()
    private var failureCount = 0L
    // Counter reading taken at reset. The payload reports the growth since this reading, so only
    // drops inside the window are counted.
    private var windowStartedDiagnosticDropCount = 0L
    private var sessionProperties: Map<String, Any?> = emptyMap()

    init {
        require(windowMs > 0L)
    }

    @Synchronized
    fun startSession(
        startedAtMs: Long,
        properties: Map<String, Any?> = emptyMap(),
    ) {
        sessionProperties = properties
        // Restarting while active clears any unflushed data without emitting it. The properties
        // are assigned first because reset leaves them untouched.
        reset(startedAtMs, active = true)
    }

    @Synchronized
    fun observe(sample: WindowsInferencePerformanceSample) {
        ensureWindow(sample.observedAtMs)
        flushElapsedWindow(sample.observedAtMs)
        if (sample.inferencePerformed) {
            previousInferenceAtMs?.let { previousMs ->
                val intervalMs = sample.observedAtMs - previousMs
                // An out-of-order sample adds no interval but still moves the reference point.
                // With a previous inference at 1000 and a new one at 900, nothing is added and 900
                // becomes the reference.
                if (intervalMs >= 0L) {
                    inferenceIntervalsMs += intervalMs
                }
            }
            previousInferenceAtMs = sample.observedAtMs
        }
        // With a window start of 0 and windowMs of 60000, a sample at 60000 first flushes the old
        // window. It is then stored as the first sample of a window starting at 60000.
        samples += sample
    }

    @Synchronized
    fun recordDroppedFrame(
        observedAtMs: Long,
        reason: String?,
    ) {
        ensureWindow(observedAtMs)
        flushElapsedWindow(observedAtMs)
        // " Queue Full " becomes "queue full", and a null or blank reason becomes "unknown".
        val normalizedReason = reason?.trim()?.lowercase()?.takeIf(String::isNotEmpty) ?: "unknown"
        droppedFramesByReason[normalizedReason] = (droppedFramesByReason[normalizedReason] ?: 0L) + 1L
    }

    @Synchronized
    fun recordFailure(observedAtMs: Long) {
        ensureWindow(observedAtMs)
        flushElapsedWindow(observedAtMs)
        failureCount += 1L
    }

    @Synchronized
    fun finishSession(
        endedAtMs: Long,
        reason: String,
    ) {
        if (active) {
            // An inactive aggregator emits nothing, although it still resets at endedAtMs.
            emit(endedAtMs, reason)
        }
        reset(endedAtMs, active = false)
        sessionProperties = emptyMap()
    }

    @Synchronized
    fun discardSession() {
        reset(0L, active = false)
        sessionProperties = emptyMap()
    }

    private fun ensureWindow(observedAtMs: Long) {
        if (!active) {
            // Recording without a session silently opens a window at that timestamp, keeping
            // whatever sessionProperties are current, which are empty after finish or discard.
            reset(observedAtMs, active = true)
        }
    }

    private fun flushElapsedWindow(observedAtMs: Long) {
        // A timestamp earlier than the window start gives a negative difference and never flushes.
        if (observedAtMs - windowStartedAtMs < windowMs) {
            return
        }
        emit(observedAtMs, FLUSH_REASON_WINDOW_ELAPSED)
        reset(observedAtMs, active = true)
    }

    private fun emit(
        endedAtMs: Long,
        reason: String,
    ) {
        // Empty windows produce no event, but callers still reset afterwards.
        if (samples.isEmpty() && droppedFramesByReason.isEmpty() && failureCount == 0L) {
            return
        }
        eventSink(
            "windows_inference_performance_summary",
            buildPayload(endedAtMs, reason),
        )
    }

    private fun buildPayload(
        endedAtMs: Long,
        reason: String,
    ): Map<String, Any?> {
        val inferredSamples = samples.filter { it.inferencePerformed }
        val pipelineDurations = samples.map { it.pipelineDurationMs }
        val modelDurations = inferredSamples.mapNotNull { it.modelDurationMs }
        val routeCounts = samples.groupingBy { it.routeKey }.eachCount()
        val totalRouteCount = samples.size
        return buildMap {
            putAll(sessionProperties)
            // Later puts win on key clashes, so memory values override session properties and the
            // computed fields override both.
            putAll(memorySnapshot())
            put("window_started_at_ms", windowStartedAtMs)
            put("window_ended_at_ms", endedAtMs)
            put("window_duration_ms", (endedAtMs - windowStartedAtMs).coerceAtLeast(0L))
            put("flush_reason", reason)
            put("frame_count", samples.size)
            put("inference_count", inferredSamples.size)
            // Counts samples that did not run inference.
            put("inference_skipped_count", samples.size - inferredSamples.size)
            put("inference_failure_count", failureCount)
            put("dropped_frame_count", droppedFramesByReason.values.sum())
            put(
                "diagnostic_writer_drop_count",
                (diagnosticDroppedEventCount() - windowStartedDiagnosticDropCount).coerceAtLeast(0L),
            )
            put("route_total_count", totalRouteCount)
            // Only these three route keys get fixed counters. For example, 3 "packed_320" samples
            // out of 12 give a ratio of 0.25.
            put("route_packed_320_count", routeCounts.getOrDefault("packed_320", 0))
            put("route_packed_640_count", routeCounts.getOrDefault("packed_640", 0))
            put("route_full_fallback_count", routeCounts.getOrDefault("full_fallback", 0))
            put("route_packed_320_ratio", ratio(routeCounts.getOrDefault("packed_320", 0), totalRouteCount))
            put("route_packed_640_ratio", ratio(routeCounts.getOrDefault("packed_640", 0), totalRouteCount))
            put(
                "route_full_fallback_ratio",
                ratio(routeCounts.getOrDefault("full_fallback", 0), totalRouteCount),
            )
            putPercentiles("pipeline", pipelineDurations)
            putPercentiles("model", modelDurations)
            putPercentiles("inference_interval", inferenceIntervalsMs)
            // Each distinct route also gets its own percentile fields, with every character
            // outside a-z, 0-9 and underscore turned into "_".
            routeCounts.forEach { (route, _) ->
                val normalizedRoute = route.replace(NON_FIELD_CHARACTER, "_")
                val routeSamples = samples.filter { it.routeKey == route }
                putPercentiles("route_${normalizedRoute}_pipeline", routeSamples.map { it.pipelineDurationMs })
                putPercentiles("route_${normalizedRoute}_model", routeSamples.mapNotNull { it.modelDurationMs })
            }
            droppedFramesByReason.forEach { (droppedReason, count) ->
                val normalizedReason = droppedReason.replace(NON_FIELD_CHARACTER, "_")
                put("drop_${normalizedReason}_count", count)
            }
        }
    }

    private fun MutableMap<String, Any?>.putPercentiles(
        prefix: String,
        values: List<Long>,
    ) {
        // An empty list writes no keys at all, so for example the model fields are missing when no
        // sample carries a model duration.
        if (values.isEmpty()) {
            return
        }
        val sorted = values.sorted()
        put("${prefix}_sample_count", sorted.size)
        put("${prefix}_p50_ms", percentile(sorted, 0.50))
        put("${prefix}_p90_ms", percentile(sorted, 0.90))
        put("${prefix}_p95_ms", percentile(sorted, 0.95))
        put("${prefix}_max_ms", sorted.last())
    }

    // Nearest-rank percentile over an already sorted list.
    private fun percentile(
        sorted: List<Long>,
        percentile: Double,
    ): Long {
        // For 10 values, p50 gives ceil(5.0)-1 = index 4 and p95 gives ceil(9.5)-1 = index 9, the
        // maximum. coerceIn keeps one-element lists at index 0.
        val index = ceil(percentile * sorted.size).toInt().minus(1).coerceIn(0, sorted.lastIndex)
        return sorted[index]
    }

    private fun ratio(
        count: Int,
        total: Int,
    ): Double = if (total == 0) 0.0 else count.toDouble() / total.toDouble()

    private fun reset(
        startedAtMs: Long,
        active: Boolean,
    ) {
        this.active = active
        windowStartedAtMs = startedAtMs
        previousInferenceAtMs = null
        samples.clear()
        inferenceIntervalsMs.clear()
        droppedFramesByReason.clear()
        failureCount = 0L
        // Takes a fresh baseline so drops from earlier windows are excluded.
        windowStartedDiagnosticDropCount = diagnosticDroppedEventCount()
    }

    private companion object {
        const val DEFAULT_WINDOW_MS = 60_000L
        const val FLUSH_REASON_WINDOW_ELAPSED = "window_elapsed"
        /**
         * Used to turn route and drop-reason text into key-safe field names.
         */
        val NON_FIELD_CHARACTER = Regex("[^a-z0-9_]")
    }
}
