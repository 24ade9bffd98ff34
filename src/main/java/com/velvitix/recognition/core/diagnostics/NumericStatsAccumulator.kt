/*
 * Keeps the newest values passed to add in a bounded window guarded by one lock, so any thread may
 * add, clear or read. snapshot copies and sorts the window and reports its count, mean, extremes
 * and p50/p90 as a NumericStatsSnapshot.
 */
package com.velvitix.recognition.core.diagnostics

import kotlin.collections.ArrayDeque

internal class NumericStatsAccumulator {
    private val lock = Any()
    private val values = ArrayDeque<Double>()

    fun add(value: Double) {
        synchronized(lock) {
            // Keep only the most recent MAX_SAMPLES values.
            if (values.size >= MAX_SAMPLES) {
                // Evicting before the append keeps the window at MAX_SAMPLES at most.
                values.removeFirst()
            }
            values.addLast(value)
        }
    }

    fun snapshot(): NumericStatsSnapshot {
        // Only the copy is sorted, so the deque keeps arrival order and add still drops the oldest
        // value.
        val copy = synchronized(lock) { values.toList().sorted() }
        if (copy.isEmpty()) {
            // An empty window yields the all-zero default, so a count of 0 marks no data.
            return NumericStatsSnapshot()
        }
        return NumericStatsSnapshot(
            count = copy.size.toLong(),
            avg = copy.sum() / copy.size,
            min = copy.first(),
            p50 = percentile(copy, 50),
            p90 = percentile(copy, 90),
            max = copy.last()
        )
    }

    fun clear() {
        synchronized(lock) {
            values.clear()
        }
    }

    // Picks the element at the truncated rank position, without interpolation.
    private fun percentile(sorted: List<Double>, percentile: Int): Double {
        if (sorted.size == 1) {
            return sorted[0]
        }
        // With 10 values, p90 gives 0.9 * 9 = 8.1, truncated to index 8, the second largest; p50
        // gives 4.5, so index 4.
        val index = ((percentile / 100.0) * (sorted.size - 1)).toInt().coerceIn(0, sorted.size - 1)
        return sorted[index]
    }

    private companion object {
        const val MAX_SAMPLES = 512
    }
}
