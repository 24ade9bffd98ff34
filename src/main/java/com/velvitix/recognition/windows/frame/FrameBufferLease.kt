/*
 * Reference-counts a byte buffer: each tryRetain adds one reference and each close drops one, and
 * the close that takes the count from one to zero hands the bytes back to the owning pool, if
 * there is one.
 */
package com.velvitix.recognition.windows.frame

import java.util.concurrent.atomic.AtomicInteger

class FrameBufferLease(
    internal val bytes: ByteArray,
    private val pool: FrameBufferPool?,
) : AutoCloseable {
    private val references = AtomicInteger(1)

    companion object {
        fun unpooled(bytes: ByteArray): FrameBufferLease = FrameBufferLease(bytes, null)
    }

    /**
     * Retries the compare-and-set until it wins or sees zero; once the count has reached zero the
     * lease never revives, so a late retain gets null.
     */
    fun tryRetain(): FrameBufferLease? {
        while (true) {
            val current = references.get()
            if (current <= 0) return null
            if (references.compareAndSet(current, current + 1)) {
                pool?.onRetain()
                return this
            }
        }
    }

    override fun close() {
        while (true) {
            val current = references.get()
            if (current <= 0) {
                pool?.onDuplicateRelease()
                return
            }
            if (references.compareAndSet(current, current - 1)) {
                pool?.onReferenceRelease()
                if (current == 1) pool?.releaseBuffer(bytes)
                return
            }
        }
    }
}
