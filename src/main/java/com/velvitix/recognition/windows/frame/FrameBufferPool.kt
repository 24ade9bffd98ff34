/*
 * Hands out reusable frame byte arrays of one active size at a time. tryAcquire and adopt first
 * call switchGenerationIfNeeded, which drops idle buffers of any other size and bumps the
 * generation. They then reuse an idle buffer or count a new one against the capacity limits.
 * Leases call back into the internal hooks on retain and release, and the last release either
 * parks the array for reuse or uncounts it. Every public and internal member runs under the pool's
 * monitor.
 */
package com.velvitix.recognition.windows.frame

import java.util.ArrayDeque

class FrameBufferPool(
    private val steadyCapacity: Int = STEADY_CAPACITY,
    private val resizeCapacity: Int = RESIZE_CAPACITY,
) {
    init {
        require(steadyCapacity > 0) { "steady frame buffer capacity must be positive" }
        require(resizeCapacity >= steadyCapacity) { "resize capacity must cover steady capacity" }
    }

    private val available = ArrayDeque<ByteArray>()
    /**
     * Counts live arrays per byte size, leased ones included; arrays of an older size stay counted
     * here until their leases end, which is what the resize allowance covers.
     */
    private val allocatedBySize = linkedMapOf<Int, Int>()
    private var activeBufferBytes = 0
    private var generation = 0L
    private var inUseBuffers = 0
    private var peakInUseBuffers = 0
    private var activeLeases = 0
    private var duplicateReleaseCount = 0L
    private var exhaustedAcquireCount = 0L

    @Synchronized
    fun tryAcquire(byteCount: Int): FrameBufferLease? {
        require(byteCount > 0) { "frame buffer byte count must be positive" }
        switchGenerationIfNeeded(byteCount)
        // Idle buffers always have activeBufferBytes, since a size change empties the queue and
        // releaseBuffer parks only current-size arrays, so one can be reused without checking its
        // size.
        available.pollFirst()?.let { return newLease(it) }
        val currentSize = allocatedBySize[byteCount] ?: 0
        val totalAllocated = allocatedBySize.values.sum()
        val retiredAllocated = totalAllocated - currentSize
        val currentLimit = steadyCapacity
        // While arrays of an older size are still counted, the total may grow to resizeCapacity
        // instead of steadyCapacity. With the defaults, three old-size arrays plus two of the new
        // size give a total of 5, which is below 6, so a third new-size array is allowed; with no
        // old ones the cap is 4.
        val globalLimit = if (retiredAllocated > 0) resizeCapacity else steadyCapacity
        if (currentSize < currentLimit && totalAllocated < globalLimit) {
            allocatedBySize[byteCount] = currentSize + 1
            return newLease(ByteArray(byteCount))
        }
        exhaustedAcquireCount += 1
        return null
    }

    @Synchronized
    fun adopt(bytes: ByteArray): FrameBufferLease? {
        require(bytes.isNotEmpty()) { "frame buffer must not be empty" }
        switchGenerationIfNeeded(bytes.size)
        // Discard one pooled buffer so the adopted one takes its place.
        available.pollFirst()?.let { decrementAllocated(it.size) }
        val currentSize = allocatedBySize[bytes.size] ?: 0
        val totalAllocated = allocatedBySize.values.sum()
        val retiredAllocated = totalAllocated - currentSize
        val globalLimit = if (retiredAllocated > 0) resizeCapacity else steadyCapacity
        if (currentSize < steadyCapacity && totalAllocated < globalLimit) {
            allocatedBySize[bytes.size] = currentSize + 1
            return newLease(bytes)
        }
        exhaustedAcquireCount += 1
        return null
    }

    @Synchronized
    fun snapshot(): FrameBufferPoolSnapshot = FrameBufferPoolSnapshot(
        totalBuffers = allocatedBySize.values.sum(),
        inUseBuffers = inUseBuffers,
        peakInUseBuffers = peakInUseBuffers,
        activeLeases = activeLeases,
        duplicateReleaseCount = duplicateReleaseCount,
        exhaustedAcquireCount = exhaustedAcquireCount,
        generation = generation,
        activeBufferBytes = activeBufferBytes,
    )

    @Synchronized
    internal fun onRetain() {
        activeLeases += 1
    }

    @Synchronized
    internal fun onDuplicateRelease() {
        duplicateReleaseCount += 1
    }

    @Synchronized
    internal fun onReferenceRelease() {
        // Clamped at zero so that extra releases cannot drive the gauge negative.
        activeLeases = (activeLeases - 1).coerceAtLeast(0)
    }

    @Synchronized
    internal fun releaseBuffer(bytes: ByteArray) {
        inUseBuffers = (inUseBuffers - 1).coerceAtLeast(0)
        // Keeps idle only arrays of the current size, up to steadyCapacity of them; any other
        // array, such as one from an older generation, is removed from the allocation count
        // instead.
        if (bytes.size == activeBufferBytes && available.size < steadyCapacity) {
            available.addLast(bytes)
        } else {
            decrementAllocated(bytes.size)
        }
    }

    @Synchronized
    private fun switchGenerationIfNeeded(byteCount: Int) {
        if (activeBufferBytes == byteCount) return
        while (available.isNotEmpty()) {
            decrementAllocated(available.removeFirst().size)
        }
        activeBufferBytes = byteCount
        generation += 1
    }

    @Synchronized
    private fun newLease(bytes: ByteArray): FrameBufferLease {
        inUseBuffers += 1
        activeLeases += 1
        peakInUseBuffers = maxOf(peakInUseBuffers, inUseBuffers)
        return FrameBufferLease(bytes, this)
    }

    private fun decrementAllocated(byteCount: Int) {
        // A missing entry is treated as one, so the result is zero and the key is removed rather
        // than going negative.
        val next = (allocatedBySize[byteCount] ?: 1) - 1
        if (next <= 0) allocatedBySize.remove(byteCount) else allocatedBySize[byteCount] = next
    }

    companion object {
        const val STEADY_CAPACITY = 4
        const val RESIZE_CAPACITY = 6
    }
}
