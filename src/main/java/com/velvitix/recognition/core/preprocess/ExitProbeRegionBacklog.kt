/*
 * Keeps exit-probe regions alive across frames after they stop being reported, and re-emits them
 * with the current timestamp until an overlapping active region, an ack, the TTL or the size cap
 * removes them. merge is the per-frame entry point: it cancels overlapped probes, then stores the
 * frame's probes under their track or region id, then prunes, then appends the pending probes
 * missing from the frame. Each entry keeps its first-seen time, so reporting a probe again
 * refreshes its region snapshot but not its TTL.
 */
package com.velvitix.recognition.core.preprocess

/**
 * Bounded, timestamp-based retry queue for exit probes.
 *
 * Pending probes share one TTL window: expired or overflowing entries are discarded by
 * the backlog.
 */
class ExitProbeRegionBacklog(
    private val ttlMs: Long = DEFAULT_TTL_MS,
    private val maxPending: Int = DEFAULT_MAX_PENDING,
    private val onPrune: ((ExitProbeBacklogPrune) -> Unit)? = null,
) {
    /**
     * With a zero TTL every entry would expire in the same prune that stores it, and a zero cap
     * would evict everything.
     */
    init {
        require(ttlMs > 0L)
        require(maxPending > 0)
    }

    /**
     * Insertion order decides the order in which pending probes are appended in merge; re-putting
     * an existing key keeps its original position.
     */
    private val pending = LinkedHashMap<String, Pending>()

    val size: Int
        get() = pending.size

    fun merge(
        frameIndex: Long,
        timestampMs: Long,
        regions: List<ExitProbeBacklogRegion>,
    ): List<ExitProbeBacklogRegion> {
        // When there is nothing to merge and nothing pending, the input comes back as is and no
        // prune runs.
        if (regions.isEmpty() && pending.isEmpty()) return regions

        // Only non-probe regions from the "normal_active_region" source may cancel pending probes.
        val activeRegions = regions.filter {
            it.recordState != RECORD_STATE_EXIT_PROBE && it.source == "normal_active_region"
        }
        if (activeRegions.isNotEmpty()) {
            val iterator = pending.entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                // The overlap ratio is measured against the pending probe's box, so a large active
                // region covering a small probe cancels it.
                if (activeRegions.any { active -> active.bbox.overlapsMeaningfully(entry.value.region.bbox) }) {
                    iterator.remove()
                }
            }
        }

        regions.forEach { region ->
            if (region.recordState != RECORD_STATE_EXIT_PROBE) return@forEach
            val key = region.probeKey() ?: return@forEach
            // Keeping the earlier firstSeenMs means a probe reported every frame still expires
            // ttlMs after its first sighting; probes with no usable key are never stored.
            val previous = pending[key]
            pending[key] = Pending(
                region = region,
                firstSeenMs = previous?.firstSeenMs ?: timestampMs,
            )
        }

        // Pruning after insertion lets a new probe push the total over maxPending and evict older
        // entries.
        prune(frameIndex = frameIndex, timestampMs = timestampMs)
        if (pending.isEmpty()) return regions

        // Only pending probes absent from this frame are appended: if the input holds probe A and
        // A and B are pending, the output is the input plus B, stamped with this frame's
        // timestamp.
        val present = regions.mapNotNull { it.probeKey() }.toSet()
        return ArrayList<ExitProbeBacklogRegion>(regions.size + pending.size).apply {
            addAll(regions)
            pending.forEach { (key, entry) ->
                if (key !in present) {
                    add(
                        entry.region.copy(
                            regionId = entry.region.regionId,
                            observationTimestampMs = timestampMs,
                        ),
                    )
                }
            }
        }
    }

    /**
     * Ids are matched against keys as given, so a probe stored under its region id is removed only
     * when that id is in the set.
     */
    fun ack(trackIds: Set<String>) {
        if (trackIds.isEmpty()) return
        trackIds.forEach(pending::remove)
    }

    fun reset() {
        pending.clear()
    }

    private fun prune(frameIndex: Long, timestampMs: Long) {
        val expired = ArrayList<String>()
        val iterator = pending.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            // Expiry is inclusive: with the 5000 ms default, a probe first seen at 1000 is dropped
            // at 6000.
            if (timestampMs - entry.value.firstSeenMs >= ttlMs) {
                expired += entry.key
                iterator.remove()
            }
        }

        val overflow = ArrayList<String>()
        // The oldest first sighting goes first; on ties minByOrNull picks the earliest in
        // insertion order.
        while (pending.size > maxPending) {
            val oldest = pending.entries.minByOrNull { it.value.firstSeenMs } ?: break
            overflow += oldest.key
            pending.remove(oldest.key)
        }

        // The callback fires only when something was dropped; the oldest surviving age is clamped
        // to 0 if timestamps run backwards, and is 0 when nothing remains.
        if (expired.isEmpty() && overflow.isEmpty()) return
        onPrune?.invoke(
            ExitProbeBacklogPrune(
                frameIndex = frameIndex,
                timestampMs = timestampMs,
                expiredTrackIds = expired,
                evictedTrackIds = overflow,
                pendingAfter = pending.size,
                oldestPendingAgeMs = pending.values.maxOfOrNull { timestampMs - it.firstSeenMs }?.coerceAtLeast(0L) ?: 0L,
                ttlMs = ttlMs,
                maxPending = maxPending,
            ),
        )
    }

    /**
     * The track id wins; the region id is used only when non-blank, and null means the region
     * cannot be tracked.
     */
    private fun ExitProbeBacklogRegion.probeKey(): String? =
        trackId ?: regionId.takeIf { it.isNotBlank() }

    /**
     * True only when the overlap covers a meaningful share of [other]'s area, so small
     * boundary overlaps do not cancel a probe.
     */
    private fun PackedGeometryBox.overlapsMeaningfully(other: PackedGeometryBox): Boolean {
        val left = maxOf(left, other.left)
        val top = maxOf(top, other.top)
        val right = minOf(right, other.right)
        val bottom = minOf(bottom, other.bottom)
        // Negative widths or heights clamp to 0, so disjoint boxes give no intersection; an
        // intersection of 2000 against an area of 10000 gives exactly 0.20 and cancels.
        val intersection = (right - left).coerceAtLeast(0) * (bottom - top).coerceAtLeast(0)
        if (intersection <= 0 || other.area <= 0) return false
        return intersection.toDouble() / other.area.toDouble() >= ACTIVE_OVERLAP_CANCEL_RATIO
    }

    private class Pending(
        val region: ExitProbeBacklogRegion,
        val firstSeenMs: Long,
    )

    companion object {
        const val DEFAULT_TTL_MS = 5_000L
        const val DEFAULT_MAX_PENDING = 8
        private const val RECORD_STATE_EXIT_PROBE = "exit_probe"
        private const val ACTIVE_OVERLAP_CANCEL_RATIO = 0.20
    }
}
