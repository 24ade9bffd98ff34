/*
 * Gathers frame memory counters into one ordered map for reporting. Most values come from the
 * shared pool's snapshot, while the leak count is kept here in an atomic counter fed by
 * recordLeaks.
 */
package com.velvitix.recognition.windows.frame

import java.util.concurrent.atomic.AtomicLong

object WindowsFrameMemoryMetrics {
    private val detectedLeaks = AtomicLong(0)

    internal fun recordLeaks(count: Int) {
        // Zero and negative counts are ignored, so the leak total never decreases.
        if (count > 0) {
            detectedLeaks.addAndGet(count.toLong())
        }
    }

    fun snapshot(): Map<String, Any> {
        val pool = WindowsFrameBufferPool.snapshot()
        // linkedMapOf keeps the keys in insertion order, so the output order is stable.
        return linkedMapOf(
            "frame_buffer_total" to pool.totalBuffers,
            "frame_buffer_in_use" to pool.inUseBuffers,
            "frame_buffer_peak_in_use" to pool.peakInUseBuffers,
            "frame_lease_active" to pool.activeLeases,
            "frame_lease_leak_count" to detectedLeaks.get(),
            "frame_lease_duplicate_release_count" to pool.duplicateReleaseCount,
            "frame_buffer_exhausted_count" to pool.exhaustedAcquireCount,
            "frame_buffer_generation" to pool.generation,
            "frame_buffer_bytes" to pool.activeBufferBytes,
        )
    }
}
