/*
 * An immutable copy of FrameBufferPool's counters, taken under its lock by snapshot().
 */
package com.velvitix.recognition.windows.frame

data class FrameBufferPoolSnapshot(
    val totalBuffers: Int,
    val inUseBuffers: Int,
    val peakInUseBuffers: Int,
    val activeLeases: Int,
    val duplicateReleaseCount: Long,
    val exhaustedAcquireCount: Long,
    val generation: Long,
    val activeBufferBytes: Int,
)
