/*
 * Adapts a WindowsGraphicsCaptureBackend bound to one window into a FrameSource. start validates
 * the window and starts the backend. Each nextFrame pulls one capture, reports it to
 * onCapturedFrame, and then either converts it whole or crops it by the current offsets into a
 * pooled buffer. stop shuts the backend down. The offsets and source size seen by the latest frame
 * are kept for diagnostics.
 */
package com.velvitix.recognition.windows.capture

import com.velvitix.recognition.windows.frame.FrameBufferPool
import com.velvitix.recognition.windows.frame.FrameImage
import com.velvitix.recognition.windows.frame.FramePixelFormat
import com.velvitix.recognition.windows.frame.FrameSource
import com.velvitix.recognition.windows.frame.FrameSourceDescriptor
import com.velvitix.recognition.windows.frame.FrameSourceKind
import com.velvitix.recognition.windows.frame.FrameSourceState

internal class WindowsWindowCaptureFrameSource(
    private val window: WindowsCaptureWindowInfo,
    private val backend: WindowsGraphicsCaptureBackend,
    private val firstFrameTimeoutMs: Long = 1500,
    private val offsetsPixels: () -> WindowsCaptureOffsets = { WindowsCaptureOffsets.NONE },
    private val onCapturedFrame: (WindowsCaptureFrame) -> Unit = {},
) : FrameSource {
    override val descriptor: FrameSourceDescriptor =
        FrameSourceDescriptor(
            kind = FrameSourceKind.WINDOWS_CAPTURE,
            id = window.id,
        )

    override var state: FrameSourceState = FrameSourceState.CREATED
        private set

    private val croppedBuffers = FrameBufferPool()

    // Written by nextFrame and read by diagnostics; volatile so a reader on another thread sees
    // the latest values. These fields stay NONE and 0 until the first frame arrives.
    @Volatile
    private var appliedOffsets: WindowsCaptureOffsets = WindowsCaptureOffsets.NONE

    @Volatile
    private var sourceWidth: Int = 0

    @Volatile
    private var sourceHeight: Int = 0

    override fun start(): FrameSourceState {
        // Calling start while STARTED does nothing. The capturability check runs before the
        // backend is touched, so a rejected window leaves state unchanged.
        if (state == FrameSourceState.STARTED) {
            return state
        }
        if (!window.capturable) {
            throw WindowsCaptureException(
                WindowsCaptureErrorCode.WINDOW_NOT_CAPTURABLE,
                "capture window is not capturable: ${window.id}",
            )
        }
        backend.start(window)
        state = FrameSourceState.STARTED
        return state
    }

    override fun nextFrame(): FrameImage {
        check(state == FrameSourceState.STARTED) { "windows capture frame source must be started" }
        // A null from the backend means no frame came within firstFrameTimeoutMs. The same limit
        // applies to every call, not only the first.
        val capture =
            backend.nextFrame(firstFrameTimeoutMs)
                ?: throw WindowsCaptureException(
                    WindowsCaptureErrorCode.FRAME_TIMEOUT,
                    "timed out waiting for first windows capture frame: ${window.id}",
                )
        // use closes the capture when this block returns or throws, so every read of its pixels
        // has to happen inside the block.
        return capture.use {
            onCapturedFrame(capture)
            // offsetsPixels is called again for each frame, so changed offsets take effect on the
            // next capture.
            val offsets = offsetsPixels().applied(capture.width, capture.height)
            appliedOffsets = offsets
            sourceWidth = capture.width
            sourceHeight = capture.height
            if (offsets == WindowsCaptureOffsets.NONE) {
                capture.toFrameImage(descriptor)
            } else {
                // Copy the cropped region row by row into a pooled buffer (4 bytes per RGBA pixel).
                val width = capture.width - offsets.left - offsets.right
                val height = capture.height - offsets.top - offsets.bottom
                // Without left or right crops, whole source rows are copied with their padding, so
                // the source rowStride is kept. Otherwise rows are packed tightly. Example: a
                // 1920x1080 capture at rowStride 7680 with top 40 becomes 1920x1040 at stride 7680
                // in a 7,987,200-byte buffer. Adding left 8 and right 8 gives width 1904 and
                // stride 7616.
                val stride =
                    if (offsets.left == 0 && offsets.right == 0) {
                        capture.rowStride
                    } else {
                        width * 4
                    }
                // A null from tryAcquire means no buffer could be leased, and this is reported
                // with the FRAME_TIMEOUT code.
                val lease =
                    croppedBuffers.tryAcquire(stride * height)
                        ?: throw WindowsCaptureException(
                            WindowsCaptureErrorCode.FRAME_TIMEOUT,
                            "cropped capture frame buffers busy",
                        )
                try {
                    for (y in 0 until height) {
                        // Each row starts top rows down and left pixels in. With top 40, left 8
                        // and rowStride 7680, row 0 begins at 40*7680+32 = 307,232.
                        val sourceOffset =
                            (y + offsets.top) * capture.rowStride +
                                offsets.left * 4
                        capture.rgbaBytes.copyInto(
                            destination = lease.bytes,
                            destinationOffset = y * stride,
                            startIndex = sourceOffset,
                            endIndex = sourceOffset + stride,
                        )
                    }
                    FrameImage.fromLease(
                        width = width,
                        height = height,
                        pixelFormat = FramePixelFormat.RGBA8888,
                        lease = lease,
                        rowStride = stride,
                        timestampMs = capture.timestampMs,
                        source = descriptor,
                    )
                } catch (error: Throwable) {
                    // On success the lease is handed to the returned FrameImage. On any failure it
                    // is closed here so the buffer is not left held.
                    lease.close()
                    throw error
                }
            }
        }
    }

    override fun stop(): FrameSourceState {
        // Stopping from CREATED also calls backend.stop. Once STOPPED, further calls do nothing,
        // and STOPPED does not block a later start.
        if (state != FrameSourceState.STOPPED) {
            backend.stop()
            state = FrameSourceState.STOPPED
        }
        return state
    }

    override fun diagnostics(): Map<String, Any?> {
        // Combines the backend's live status with the source size and offsets recorded by the most
        // recent nextFrame.
        val status = backend.status()
        return mapOf(
            "capture_backend" to status.backend.wireValue,
            "capture_strategy" to status.strategy,
            "capture_semantics" to status.semantics.wireValue,
            "capture_degraded" to status.degraded,
            "capture_degraded_reason" to status.degradedReason,
            "capture_recovery_count" to status.recoveryCount,
            "capture_phase" to status.phase.wireValue,
            "capture_source_width" to sourceWidth,
            "capture_source_height" to sourceHeight,
            "capture_top_offset_px" to appliedOffsets.top,
            "capture_bottom_offset_px" to appliedOffsets.bottom,
            "capture_left_offset_px" to appliedOffsets.left,
            "capture_right_offset_px" to appliedOffsets.right,
        )
    }
}
