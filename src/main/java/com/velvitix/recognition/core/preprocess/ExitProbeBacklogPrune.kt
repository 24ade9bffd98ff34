/*
 * Records the outcome of one exit-probe backlog prune at a given frame. toPayload flattens it into
 * an ordered map and adds expired and evicted counts.
 */
package com.velvitix.recognition.core.preprocess

data class ExitProbeBacklogPrune(
    val frameIndex: Long,
    val timestampMs: Long,
    val expiredTrackIds: List<String>,
    val evictedTrackIds: List<String>,
    val pendingAfter: Int,
    val oldestPendingAgeMs: Long,
    val ttlMs: Long,
    val maxPending: Int
) {
    /**
     * linkedMapOf keeps insertion order, and the counts are taken from the list sizes, so they
     * always match the lists.
     */
    fun toPayload(): Map<String, Any?> {
        return linkedMapOf(
            "frameIndex" to frameIndex,
            "timestampMs" to timestampMs,
            "expiredTrackIds" to expiredTrackIds,
            "evictedTrackIds" to evictedTrackIds,
            "expiredCount" to expiredTrackIds.size,
            "evictedCount" to evictedTrackIds.size,
            "pendingAfter" to pendingAfter,
            "oldestPendingAgeMs" to oldestPendingAgeMs,
            "ttlMs" to ttlMs,
            "maxPending" to maxPending
        )
    }
}
