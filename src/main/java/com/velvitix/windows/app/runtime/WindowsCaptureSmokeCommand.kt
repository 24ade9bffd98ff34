/*
 * Smoke-tests window capture. `run` picks candidate ids, either every listed capturable window or
 * one non-blank id, and tries them in order until one yields a frame. Each attempt uses a fresh
 * backend, and errors become FAILED results rather than thrown exceptions.
 */
package com.velvitix.windows.app.runtime

import com.velvitix.recognition.windows.capture.WindowsCaptureBackendFactory
import com.velvitix.recognition.windows.capture.WindowsGraphicsCaptureBackend

class WindowsCaptureSmokeCommand(
    private val windowListPort: WindowsCaptureWindowListPort = WindowsCaptureWindowRepository(),
    private val backendFactory: () -> WindowsGraphicsCaptureBackend = WindowsCaptureBackendFactory()::create,
) {
    fun run(request: WindowsCaptureSmokeRequest): WindowsCaptureSmokeResult {
        val candidateWindowIds = if (request.firstCapturable) {
            windowListPort.listCaptureWindows().map { it.id }
        } else {
            // A null or blank id gives an empty list, which returns SKIPPED below.
            listOfNotNull(request.windowId?.takeIf(String::isNotBlank))
        }
        if (candidateWindowIds.isEmpty()) {
            return WindowsCaptureSmokeResult(status = WindowsCaptureSmokeStatus.SKIPPED, message = "no capturable windows")
        }

        // Only the latest failure is kept, so the message describes the last window tried.
        var lastFailure: WindowsCaptureSmokeResult? = null
        for (windowId in candidateWindowIds) {
            val result = captureWindow(windowId)
            if (result.status == WindowsCaptureSmokeStatus.CAPTURED) {
                return result
            }
            lastFailure = result
        }
        return lastFailure ?: WindowsCaptureSmokeResult(status = WindowsCaptureSmokeStatus.FAILED, message = "no frame returned")
    }

    private fun captureWindow(windowId: String): WindowsCaptureSmokeResult {
        return try {
            val backend = backendFactory()
            try {
                backend.start(windowId)
                // Waits at most 1500 ms. A null frame returns FAILED early, and the finally block
                // still closes the backend.
                val frame = backend.nextFrame(timeoutMs = 1500L)
                    ?: return WindowsCaptureSmokeResult(status = WindowsCaptureSmokeStatus.FAILED, message = "no frame returned")
                val captureStatus = backend.status()
                // `use` closes the frame once its fields are copied into the result.
                frame.use {
                    // byteCount counts full stride rows. For example, stride 7680 and height 1080
                    // give 8,294,400.
                    WindowsCaptureSmokeResult(
                        status = WindowsCaptureSmokeStatus.CAPTURED,
                        message = "captured",
                        width = it.width,
                        height = it.height,
                        byteCount = it.rowStride * it.height,
                        backend = captureStatus.backend.wireValue,
                        strategy = captureStatus.strategy,
                        semantics = captureStatus.semantics.wireValue,
                        degraded = captureStatus.degraded,
                        recoveryCount = captureStatus.recoveryCount,
                    )
                }
            } finally {
                // Runs on success, early return and exception alike, so each backend is released
                // before the next window is tried.
                backend.close()
            }
        } catch (error: RuntimeException) {
            // Covers RuntimeExceptions from backend creation too. A null message falls back to the
            // exception's simple class name.
            WindowsCaptureSmokeResult(
                status = WindowsCaptureSmokeStatus.FAILED,
                message = error.message ?: error::class.java.simpleName,
            )
        }
    }
}
