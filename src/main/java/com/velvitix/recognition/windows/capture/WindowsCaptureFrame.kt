/*
 * Holds one captured RGBA frame with its row stride and timestamps, validated when built. The
 * frame may own a buffer lease set by attachLease. toFrameImage hands that lease to a FrameImage,
 * or wraps a copy of the bytes when no lease is attached. close releases a lease that was never
 * handed on.
 */
package com.velvitix.recognition.windows.capture

import com.velvitix.recognition.windows.frame.FrameBufferLease
import com.velvitix.recognition.windows.frame.FrameImage
import com.velvitix.recognition.windows.frame.FramePixelFormat
import com.velvitix.recognition.windows.frame.FrameSourceDescriptor

data class WindowsCaptureFrame(
    val width: Int,
    val height: Int,
    val rowStride: Int,
    val rgbaBytes: ByteArray,
    val timestampMs: Long,
    val captureTimestampQpc100ns: Long? = null,
    val captureStatus: WindowsCaptureBackendStatus = WindowsCaptureBackendStatus.UNKNOWN,
) : AutoCloseable {
    /**
     * Cleared by toFrameImage and close, so close never releases a lease already passed to an
     * image.
     */
    private var ownedLease: FrameBufferLease? = null

    init {
        require(width > 0) { "capture frame width must be positive" }
        require(height > 0) { "capture frame height must be positive" }
        // Each pixel takes 4 bytes, so a width of 100 needs a stride of at least 400, and row
        // padding is allowed.
        require(rowStride >= width * 4) {
            "capture rowStride must be at least width * 4"
        }
        // A stride of 400 and a height of 50 need at least 20000 bytes, and trailing extra bytes
        // are allowed.
        require(rgbaBytes.size >= rowStride * height) {
            "capture frame bytes must contain at least rowStride * height bytes"
        }
    }

    fun copyBytes(): ByteArray = rgbaBytes.copyOf(rgbaBytes.size)

    internal fun attachLease(lease: FrameBufferLease): WindowsCaptureFrame {
        // This is an identity check, so the lease must wrap this exact array and not an equal
        // copy.
        require(lease.bytes === rgbaBytes) { "capture frame lease must own rgbaBytes" }
        check(ownedLease == null) { "capture frame lease is already attached" }
        ownedLease = lease
        return this
    }

    internal fun toFrameImage(source: FrameSourceDescriptor): FrameImage {
        val lease = ownedLease
        ownedLease = null
        // Without a lease, the bytes are copied so the image never shares this frame's array.
        val frameLease = lease ?: FrameBufferLease.unpooled(rgbaBytes.copyOf(rgbaBytes.size))
        return FrameImage.fromLease(
            width = width,
            height = height,
            pixelFormat = FramePixelFormat.RGBA8888,
            lease = frameLease,
            rowStride = rowStride,
            timestampMs = timestampMs,
            source = source,
        )
    }

    override fun close() {
        ownedLease?.close()
        ownedLease = null
    }
}
