/*
 * Drives Windows Graphics Capture through a native bridge while holding one native session handle,
 * where zero means no session. start opens a session and closes any earlier one first. nextFrame
 * pulls frames into pooled buffers sized from the previous frame, and stop releases the handle.
 * status derives IDLE or RUNNING from that same handle. Every native call runs inside
 * mapNativeErrors, so callers see WindowsCaptureException with a code instead of raw link or
 * runtime errors.
 */
package com.velvitix.recognition.windows.capture

import com.velvitix.recognition.windows.frame.WindowsFrameBufferPool

internal class WindowsNativeGraphicsCaptureBackend(
    private val bridge: WindowsCaptureNativeBridge = JniWindowsCaptureNativeBridge(),
    private val ensureLibraryLoaded: () -> Unit = WindowsNativeLibrary::ensureLoaded,
) : WindowsGraphicsCaptureBackend {
    /**
     * Zero means no open session; any other value came from bridge.open and alone decides the
     * reported phase.
     */
    private var sessionHandle: Long = 0L
    /**
     * Byte size of the last delivered frame (rowStride × height), used to pre-reserve a pool
     * buffer; zero after start or stop means nothing is reserved for the next call.
     */
    private var expectedFrameByteCount: Int = 0

    fun isSupported(): Boolean = mapNativeErrors {
        ensureLibraryLoaded()
        bridge.isSupported()
    }

    override fun listWindows(): List<WindowsCaptureWindowInfo> = mapNativeErrors {
        ensureLibraryLoaded()
        if (!bridge.isSupported()) {
            throw WindowsCaptureException(
                WindowsCaptureErrorCode.WGC_UNSUPPORTED,
                "Windows Graphics Capture is not supported on this system",
            )
        }
        // Windows with blank titles are dropped, titles are trimmed, and a blank process name
        // becomes null.
        bridge.listWindows()
            .filter { it.title.isNotBlank() }
            .map { window ->
                WindowsCaptureWindowInfo(
                    id = window.id,
                    title = window.title.trim(),
                    processName = window.processName?.ifBlank { null },
                    bounds = WindowsCaptureBounds(
                        left = window.left,
                        top = window.top,
                        width = window.width,
                        height = window.height,
                    ),
                    capturable = window.capturable,
                )
            }
    }

    override fun start(windowId: String) = mapNativeErrors {
        ensureLibraryLoaded()
        if (!bridge.isSupported()) {
            throw WindowsCaptureException(
                WindowsCaptureErrorCode.WGC_UNSUPPORTED,
                "Windows Graphics Capture is not supported on this system",
            )
        }
        // Closing the previous session first keeps a repeated start from leaking a native handle;
        // if open then throws, the handle stays zero.
        if (sessionHandle != 0L) {
            bridge.close(sessionHandle)
            sessionHandle = 0L
        }
        sessionHandle = bridge.open(windowId)
        // The new window may have another frame size, so the first frame is read without a
        // reserved buffer.
        expectedFrameByteCount = 0
    }

    override fun nextFrame(timeoutMs: Long): WindowsCaptureFrame? = mapNativeErrors {
        val handle = sessionHandle
        // The IllegalStateException from check has no matching code prefix, so mapNativeErrors
        // reports it as CAPTURE_START_FAILED.
        check(handle != 0L) { "windows native capture session must be started" }
        val expected = expectedFrameByteCount
        // After a frame with rowStride 7680 and height 1080, this reserves 8294400 bytes; an
        // exhausted pool fails at once rather than waiting.
        val reservedLease = expected.takeIf { it > 0 }?.let { size ->
            WindowsFrameBufferPool.shared.tryAcquire(size)
                ?: throw WindowsCaptureException(
                    WindowsCaptureErrorCode.PIPELINE_FAILED,
                    "windows frame buffer pool is exhausted",
                )
        }
        // On a throw or a null result the reserved lease goes back to the pool, and a null result
        // makes nextFrame return null.
        val nativeFrame = try {
            bridge.nextFrameInto(handle, timeoutMs, reservedLease?.bytes)
        } catch (error: Throwable) {
            reservedLease?.close()
            throw error
        } ?: run {
            reservedLease?.close()
            return@mapNativeErrors null
        }
        // An overflowing product throws ArithmeticException, which mapNativeErrors turns into
        // CAPTURE_START_FAILED.
        val requiredBytes = Math.multiplyExact(nativeFrame.rowStride, nativeFrame.height)
        expectedFrameByteCount = requiredBytes
        // Reuse the reserved buffer only when the native side filled it in place.
        val lease = if (reservedLease != null && nativeFrame.rgbaBytes === reservedLease.bytes) {
            reservedLease
        } else {
            // The native side handed back a different array, so the unused reservation is released
            // and the returned array is handed to the pool.
            reservedLease?.close()
            WindowsFrameBufferPool.shared
                .adopt(nativeFrame.rgbaBytes)
                ?: throw WindowsCaptureException(
                    WindowsCaptureErrorCode.PIPELINE_FAILED,
                    "windows frame buffer pool cannot adopt capture geometry " +
                        "${nativeFrame.width}x${nativeFrame.height}",
                )
        }
        // If building the frame or attaching fails, the lease is closed; on success the frame
        // holds it.
        try {
            WindowsCaptureFrame(
                width = nativeFrame.width,
                height = nativeFrame.height,
                rowStride = nativeFrame.rowStride,
                rgbaBytes = lease.bytes,
                timestampMs = nativeFrame.timestampMs,
                captureTimestampQpc100ns = nativeFrame.captureTimestampQpc100ns,
                captureStatus = status(),
            ).attachLease(lease)
        } catch (error: Throwable) {
            lease.close()
            throw error
        }
    }

    override fun status(): WindowsCaptureBackendStatus = WindowsCaptureBackendStatus(
        backend = WindowsCaptureBackendKind.WGC,
        strategy = "windows_graphics_capture",
        semantics = WindowsCaptureSemantics.WINDOW_ISOLATED,
        degraded = false,
        phase = if (sessionHandle == 0L) WindowsCaptureSessionPhase.IDLE else WindowsCaptureSessionPhase.RUNNING,
    )

    /**
     * State is cleared before closing, so even if bridge.close throws, status reports IDLE and a
     * repeated stop does nothing.
     */
    override fun stop() {
        val handle = sessionHandle
        if (handle == 0L) return
        sessionHandle = 0L
        expectedFrameByteCount = 0
        mapNativeErrors { bridge.close(handle) }
    }

    /**
     * WindowsCaptureException passes through unchanged; other Errors besides UnsatisfiedLinkError
     * are not caught.
     */
    private inline fun <T> mapNativeErrors(block: () -> T): T {
        return try {
            block()
        } catch (error: WindowsCaptureException) {
            throw error
        } catch (error: UnsatisfiedLinkError) {
            throw WindowsCaptureException(
                WindowsCaptureErrorCode.NATIVE_LIBRARY_MISSING,
                "windows native capture library is missing",
                error,
            )
        } catch (error: RuntimeException) {
            // Native errors carry the error code name as the message prefix before ':'.
            val code = error.message
                ?.substringBefore(':')
                ?.let { prefix -> WindowsCaptureErrorCode.entries.firstOrNull { it.name == prefix } }
                ?: WindowsCaptureErrorCode.CAPTURE_START_FAILED
            // A message "WGC_UNSUPPORTED: no adapter" yields WGC_UNSUPPORTED; a message without
            // ':' is compared whole, and a null message uses the class name as text.
            throw WindowsCaptureException(code, error.message ?: error.javaClass.simpleName, error)
        }
    }
}
