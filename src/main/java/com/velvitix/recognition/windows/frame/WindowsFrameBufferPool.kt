/*
 * Holds one process-wide buffer pool and exposes its snapshot.
 */
package com.velvitix.recognition.windows.frame

object WindowsFrameBufferPool {
    val shared: FrameBufferPool = FrameBufferPool()

    fun snapshot(): FrameBufferPoolSnapshot = shared.snapshot()
}
