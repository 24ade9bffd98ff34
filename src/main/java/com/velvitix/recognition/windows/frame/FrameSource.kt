/*
 * Defines a start, pull, stop frame producer; nextFrame may return null, and closing it just calls
 * stop.
 */
package com.velvitix.recognition.windows.frame

interface FrameSource : AutoCloseable {
    val descriptor: FrameSourceDescriptor
    val state: FrameSourceState

    fun start(): FrameSourceState
    fun nextFrame(): FrameImage?
    fun stop(): FrameSourceState

    fun diagnostics(): Map<String, Any?> = emptyMap()

    override fun close() {
        stop()
    }
}
