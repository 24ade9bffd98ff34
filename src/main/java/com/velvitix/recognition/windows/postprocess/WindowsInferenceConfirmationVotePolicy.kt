/*
 * Keeps per-minute average inference durations for the two packed routes and turns them into a
 * confirmation-vote setting. observe adds each positive duration to the one-minute window its
 * timestamp falls in. When that window holds samples for both routes, observe rebuilds the config.
 * currentLuaRuntimeConfig returns the latest map, which stays at the default until such a window
 * exists. All state lives in the object and is guarded by its monitor.
 */
package com.velvitix.recognition.windows.postprocess

import com.velvitix.recognition.core.inference.ModelRouteKey

object WindowsInferenceConfirmationVotePolicy {

    private data class Aggregate(
        var totalMs: Long = 0L,
        var count: Int = 0,
    ) {
        /**
         * coerceAtLeast(1) prevents division by zero, so an empty aggregate averages 0.0.
         */
        val averageMs: Double
            get() = totalMs.toDouble() / count.coerceAtLeast(1)
    }

    private const val WINDOW_MS = 60_000L
    private const val SLOW_SUM_THRESHOLD_MS = 300.0
    private const val DEFAULT_CONFIRM_VOTES = 4
    private const val SLOW_CONFIRM_VOTES = 2
    private const val MAX_TRACKED_WINDOWS = 4

    private val windows = LinkedHashMap<Long, MutableMap<ModelRouteKey, Aggregate>>()
    private var currentConfig: Map<String, Any?> = defaultConfig()

    @Synchronized
    fun observe(
        routeKey: ModelRouteKey,
        durationMs: Long,
        timestampMs: Long,
    ) {
        if (routeKey != ModelRouteKey.PACKED_320 && routeKey != ModelRouteKey.PACKED_640) return
        if (durationMs <= 0L) return
        // Floor the timestamp to the start of its window (also for negative values)
        val windowStart = timestampMs - timestampMs.mod(WINDOW_MS)
        val windowMap = windows.getOrPut(windowStart) { mutableMapOf() }
        val aggregate = windowMap.getOrPut(routeKey) { Aggregate() }
        aggregate.totalMs += durationMs
        aggregate.count += 1

        // Removes the earliest-inserted window keys, which need not have the lowest start times.
        while (windows.size > MAX_TRACKED_WINDOWS) {
            windows.remove(windows.keys.first())
        }

        // Without both routes in this window, the previous config is left as it is.
        val avg320 = windowMap[ModelRouteKey.PACKED_320] ?: return
        val avg640 = windowMap[ModelRouteKey.PACKED_640] ?: return
        val sumAvgMs = avg320.averageMs + avg640.averageMs
        // For example, averages of 180 and 150 sum to 330, which gives 2 votes. A sum of exactly
        // 300 keeps 4.
        val slow = sumAvgMs > SLOW_SUM_THRESHOLD_MS
        currentConfig = mapOf(
            "confirmation" to linkedMapOf(
                "min_confirm_votes" to if (slow) SLOW_CONFIRM_VOTES else DEFAULT_CONFIRM_VOTES,
                "reason" to if (slow) "slow_inference_sum" else "inference_sum_within_budget",
                "window_start" to windowStart,
                "avg320_ms" to avg320.averageMs,
                "avg640_ms" to avg640.averageMs,
                "sum_avg_ms" to sumAvgMs,
                "count320" to avg320.count,
                "count640" to avg640.count,
            )
        )
    }

    @Synchronized
    fun currentLuaRuntimeConfig(): Map<String, Any?> = currentConfig

    @Synchronized
    internal fun resetForTesting() {
        windows.clear()
        currentConfig = defaultConfig()
    }

    private fun defaultConfig(): Map<String, Any?> = mapOf(
        "confirmation" to mapOf(
            "min_confirm_votes" to DEFAULT_CONFIRM_VOTES,
            "reason" to "default_no_complete_window",
        )
    )
}
