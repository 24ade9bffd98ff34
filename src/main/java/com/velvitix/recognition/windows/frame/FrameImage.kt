/*
 * Describes one frame's pixel layout and timing around a leased byte buffer. Callers read pixels
 * through readPixels or copyBytes, and both fail once this image is closed. tryRetain produces a
 * second FrameImage that shares the same buffer under its own reference. Each instance must
 * therefore be closed separately, and the buffer reaches its pool only when every holder has
 * closed.
 */
package com.velvitix.recognition.windows.frame

import java.util.concurrent.atomic.AtomicBoolean

class FrameImage private constructor(
    val width: Int,
    val height: Int,
    val pixelFormat: FramePixelFormat,
    private val lease: FrameBufferLease,
    val rowStride: Int,
    val timestampMs: Long,
    val source: FrameSourceDescriptor,
) : AutoCloseable {
    /**
     * Copies the given bytes into an unpooled lease, so later writes to the caller's array do not
     * reach the frame.
     */
    constructor(
        width: Int,
        height: Int,
        pixelFormat: FramePixelFormat,
        bytes: ByteArray,
        rowStride: Int,
        timestampMs: Long,
        source: FrameSourceDescriptor,
    ) : this(
        width = width,
        height = height,
        pixelFormat = pixelFormat,
        lease = FrameBufferLease.unpooled(bytes.copyOf()),
        rowStride = rowStride,
        timestampMs = timestampMs,
        source = source,
    )

    private val closed = AtomicBoolean(false)

    companion object {
        fun fromLease(
            width: Int,
            height: Int,
            pixelFormat: FramePixelFormat,
            lease: FrameBufferLease,
            rowStride: Int,
            timestampMs: Long,
            source: FrameSourceDescriptor,
        ): FrameImage = FrameImage(
            width = width,
            height = height,
            pixelFormat = pixelFormat,
            lease = lease,
            rowStride = rowStride,
            timestampMs = timestampMs,
            source = source,
        )

        // Unlike the public constructor, takes the array without copying it, so the caller must
        // not write to it afterwards.
        fun wrapOwned(
            width: Int,
            height: Int,
            pixelFormat: FramePixelFormat,
            bytes: ByteArray,
            rowStride: Int,
            timestampMs: Long,
            source: FrameSourceDescriptor,
        ): FrameImage = fromLease(
            width = width,
            height = height,
            pixelFormat = pixelFormat,
            lease = FrameBufferLease.unpooled(bytes),
            rowStride = rowStride,
            timestampMs = timestampMs,
            source = source,
        )
    }

    init {
        require(width > 0) { "frame width must be positive" }
        require(height > 0) { "frame height must be positive" }
        // Rows may carry padding: with width 100 and 4 bytes per pixel, rowStride must be at least
        // 400, and the buffer then needs at least rowStride * height bytes.
        require(rowStride >= width * pixelFormat.bytesPerPixel) {
            "rowStride must be at least width * bytesPerPixel"
        }
        require(lease.bytes.size >= rowStride * height) {
            "frame bytes must contain at least rowStride * height bytes"
        }
    }

    val pixelCount: Int
        get() = width * height

    fun copyBytes(): ByteArray = readPixels { it.copyOf() }

    fun <T> readPixels(reader: (ByteArray) -> T): T {
        check(!closed.get()) { "frame image is already closed" }
        return reader(lease.bytes)
    }

    /**
     * Returns null if this instance is closed or the lease count has already reached zero;
     * otherwise the new image shares the buffer and holds one extra reference.
     */
    fun tryRetain(): FrameImage? {
        if (closed.get()) return null
        val retainedLease = lease.tryRetain() ?: return null
        return FrameImage(
            width = width,
            height = height,
            pixelFormat = pixelFormat,
            lease = retainedLease,
            rowStride = rowStride,
            timestampMs = timestampMs,
            source = source,
        )
    }

    override fun close() {
        // The flag makes repeated close calls on one image release its lease reference only once.
        if (closed.compareAndSet(false, true)) lease.close()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FrameImage) return false
        // Compares pixel contents rather than array identity, so frames with equal bytes in
        // different buffers are equal; readPixels requires both images to be open.
        return width == other.width &&
            height == other.height &&
            pixelFormat == other.pixelFormat &&
            readPixels { left -> other.readPixels { right -> left.contentEquals(right) } } &&
            rowStride == other.rowStride &&
            timestampMs == other.timestampMs &&
            source == other.source
    }

    override fun hashCode(): Int {
        var result = width
        result = 31 * result + height
        result = 31 * result + pixelFormat.hashCode()
        // Hashes the byte contents to stay consistent with equals, and like equals it throws once
        // the image is closed.
        result = 31 * result + readPixels { it.contentHashCode() }
        result = 31 * result + rowStride
        result = 31 * result + timestampMs.hashCode()
        result = 31 * result + source.hashCode()
        return result
    }
}
