package com.velvitix.recognition.core.preprocess

import kotlin.math.floor

/**
 * Fixed-rate grid gate for frame callbacks.
 *
 * [shouldRun] checks and consumes a slot in one call. Callers that must defer the
 * decision call [canRun] first and then use [markRun] only once the work is queued.
 *
 * The gate is not synchronized and is meant for single-thread use.
 */
class FrameCadenceGate(
    fps: Int,
) {
    /**
     * Clamped to 1..60 fps and floored: 30 fps gives 33 ms, 60 gives 16, and 0 gives 1000.
     */
    private var intervalMs: Long = intervalFor(fps)
    private var lastAcceptedTimestampMs = Long.MIN_VALUE
    private var nextDueTimestampMs = Long.MIN_VALUE

    fun updateFps(fps: Int) {
        val next = intervalFor(fps)
        if (next == intervalMs) return
        intervalMs = next
        if (lastAcceptedTimestampMs != Long.MIN_VALUE) {
            // After a rate change, the next slot is re-anchored to the last accepted time rather
            // than the old grid.
            nextDueTimestampMs = safeAdd(lastAcceptedTimestampMs, intervalMs)
        }
    }

    fun shouldRun(fps: Int, timestampMs: Long): Boolean {
        updateFps(fps)
        return shouldRun(timestampMs)
    }

    fun shouldRun(timestampMs: Long): Boolean = if (canRun(timestampMs)) {
        markRun(timestampMs)
        true
    } else {
        false
    }

    fun canRun(fps: Int, timestampMs: Long): Boolean {
        updateFps(fps)
        return canRun(timestampMs)
    }

    fun canRun(timestampMs: Long): Boolean =
        nextDueTimestampMs == Long.MIN_VALUE || timestampMs >= nextDueTimestampMs

    fun markRun(fps: Int, timestampMs: Long) {
        updateFps(fps)
        markRun(timestampMs)
    }

    fun markRun(timestampMs: Long) {
        lastAcceptedTimestampMs = timestampMs
        // A timestamp before the due slot (markRun without canRun) restarts the grid from that
        // timestamp.
        nextDueTimestampMs = if (
            nextDueTimestampMs == Long.MIN_VALUE ||
            nextDueTimestampMs > timestampMs
        ) {
            safeAdd(timestampMs, intervalMs)
        } else {
            advanceDueAfter(timestampMs)
        }
    }

    fun reset() {
        lastAcceptedTimestampMs = Long.MIN_VALUE
        nextDueTimestampMs = Long.MIN_VALUE
    }

    private fun intervalFor(fps: Int): Long {
        val safeFps = fps.coerceIn(1, 60)
        return floor(1_000.0 / safeFps).toLong()
    }

    /**
     * Return the first fixed-grid slot strictly after this accepted timestamp, without
     * looping for every missed interval.
     */
    private fun advanceDueAfter(timestampMs: Long): Long {
        val due = nextDueTimestampMs
        if (due == Long.MIN_VALUE) return safeAdd(timestampMs, intervalMs)
        val gap = timestampMs - due
        // With due 100, interval 33 and accepted 170, the gap is 70 and slots is 3, so the next
        // slot is 199.
        val slots = if (gap < 0L) 1L else gap / intervalMs + 1L
        val offset = if (slots > Long.MAX_VALUE / intervalMs) Long.MAX_VALUE else slots * intervalMs
        return safeAdd(due, offset)
    }

    /**
     * Saturates at Long.MAX_VALUE instead of wrapping.
     */
    private fun safeAdd(value: Long, delta: Long): Long =
        if (Long.MAX_VALUE - value < delta) Long.MAX_VALUE else value + delta
}
