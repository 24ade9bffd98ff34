/*
 * Wraps a Windows Graphics Capture backend with retries, session recovery and a lazily created GDI
 * backend it switches to when WGC cannot enumerate windows or start. Every call goes through the
 * active field: startInternal resets it to the modern backend, retries start, and may hand over to
 * legacy through startLegacy and activateLegacy. Frame reads on WGC retry timeouts in place and
 * restart the session through recoverModern for other errors, but never switch to legacy. Each
 * transition updates the shared phase, fallbackReason and recoveryCount that status() merges in,
 * and emits an event to eventSink.
 */
package com.velvitix.recognition.windows.capture

class WindowsFallbackGraphicsCaptureBackend(
    private val modern: WindowsGraphicsCaptureBackend,
    private val legacyProvider: () -> WindowsGraphicsCaptureBackend,
    private val eventSink: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) : WindowsGraphicsCaptureBackend {
    // Only activateLegacy points this at the legacy backend, and each new start points it back at
    // modern.
    private var active: WindowsGraphicsCaptureBackend = modern
    // Created at most once from legacyProvider and reused across later fallbacks.
    private var legacy: WindowsGraphicsCaptureBackend? = null
    private var windowId: String? = null
    // Kept so findReplacementWindow can match a successor by process name and title when the WGC
    // window disappears.
    private var selectedWindow: WindowsCaptureWindowInfo? = null
    // Non-null means the session is degraded; the format is phase:lowercased error code, e.g.
    // capture_start:capture_start_failed.
    private var fallbackReason: String? = null
    // Counts WGC restarts in the current session; each start resets it, and status reports it.
    private var recoveryCount: Int = 0
    private var phase: WindowsCaptureSessionPhase = WindowsCaptureSessionPhase.IDLE

    override fun listWindows(): List<WindowsCaptureWindowInfo> {
        return try {
            active.listWindows()
        } catch (error: WindowsCaptureException) {
            // Only a failure of the modern backend that the error allows to fall back switches
            // backends; an error from legacy is rethrown.
            if (active !== modern || !error.canFallbackToGdiAtStart()) {
                throw error
            }
            // Legacy stays active afterwards, so later listings also go to it.
            activateLegacy(phase = "window_enumeration", error = error).listWindows()
        }
    }

    override fun start(windowId: String) {
        startInternal(windowId = windowId, window = null)
    }

    override fun start(window: WindowsCaptureWindowInfo) {
        startInternal(windowId = window.id, window = window)
    }

    private fun startInternal(windowId: String, window: WindowsCaptureWindowInfo?) {
        phase = WindowsCaptureSessionPhase.STARTING
        // A new start always tries WGC first, even after an earlier fallback; the cached legacy
        // instance is kept for reuse.
        if (active !== modern) {
            active.stopQuietly()
            active = modern
        }
        this.windowId = windowId
        // Without a passed window, look it up by id so replacement matching later has a title and
        // process; a failed listing leaves it null.
        selectedWindow = window ?: runCatching {
            modern.listWindows().firstOrNull { it.id == windowId }
        }.getOrNull()
        fallbackReason = null
        recoveryCount = 0
        var lastError: WindowsCaptureException? = null
        // With 3 attempts, retryable failures at attempts 0 and 1 each stop WGC and raise
        // recoveryCount, so success at attempt 2 reports recovery with count 2; a third failure
        // ends the loop without another stop.
        for (attempt in 0 until MAX_WGC_START_ATTEMPTS) {
            try {
                modern.start(this.windowId ?: windowId)
                phase = WindowsCaptureSessionPhase.RUNNING
                if (attempt > 0) {
                    reportRecoverySucceeded("capture_start")
                }
                return
            } catch (error: WindowsCaptureException) {
                lastError = error
                if (!error.canRetryWgc() || attempt == MAX_WGC_START_ATTEMPTS - 1) {
                    break
                }
                modern.stopQuietly()
                reportRecoveryStarted("capture_start", error)
                recoveryCount += 1
            }
        }
        val error = lastError ?: requireNotNull(lastError)
        // Errors that cannot fall back mark the session failed; otherwise the last WGC error
        // becomes the primary error of the GDI fallback.
        if (!error.canFallbackToGdiAtStart()) {
            phase = WindowsCaptureSessionPhase.FAILED
            throw error
        }
        startLegacy(windowId = windowId, phase = "capture_start", primaryError = error)
    }

    override fun nextFrame(timeoutMs: Long): WindowsCaptureFrame? {
        // Once degraded, frames come straight from legacy with no retries.
        if (active !== modern) {
            return active.nextFrame(timeoutMs)
        }
        var lastError: WindowsCaptureException? = null
        for (attempt in 0 until MAX_WGC_FRAME_ATTEMPTS) {
            try {
                // A null frame becomes FRAME_TIMEOUT so it goes through the same retry handling.
                val frame = modern.nextFrame(timeoutMs) ?: throw WindowsCaptureException(
                    WindowsCaptureErrorCode.FRAME_TIMEOUT,
                    "WGC returned no frame before timeout",
                )
                // Reports only after a retry within this call, and only while the session has a
                // nonzero recovery count.
                if (attempt > 0 && recoveryCount > 0) {
                    reportRecoverySucceeded("frame_read")
                }
                phase = WindowsCaptureSessionPhase.RUNNING
                return frame
            } catch (error: WindowsCaptureException) {
                lastError = error
                // Non-retryable errors fail at once, except WINDOW_NOT_FOUND, which always goes on
                // to recovery so a replacement window can be searched for.
                if (!error.canRetryWgc() || error.code == WindowsCaptureErrorCode.WINDOW_NOT_FOUND) {
                    if (error.code != WindowsCaptureErrorCode.WINDOW_NOT_FOUND) {
                        phase = WindowsCaptureSessionPhase.FAILED
                        throw error
                    }
                }
                if (attempt == MAX_WGC_FRAME_ATTEMPTS - 1) {
                    break
                }
                // Timeouts are retried on the same session; other errors restart WGC first. The
                // error from the last attempt is thrown without recovery.
                if (error.code != WindowsCaptureErrorCode.FRAME_TIMEOUT) {
                    recoverModern(error)
                }
            }
        }
        phase = WindowsCaptureSessionPhase.FAILED
        throw lastError ?: requireNotNull(lastError)
    }

    override fun status(): WindowsCaptureBackendStatus {
        val current = active.status()
        // A fallback reason forces degraded to true and takes precedence over the active backend's
        // own reason.
        return current.copy(
            degraded = current.degraded || fallbackReason != null,
            degradedReason = fallbackReason ?: current.degradedReason,
            recoveryCount = recoveryCount,
            phase = phase,
        )
    }

    override fun stop() {
        // Read before stopping so the event names the backend that was active.
        val stopBackend = active.status().backend.name.lowercase()
        try {
            active.stop()
            phase = WindowsCaptureSessionPhase.STOPPED
            eventSink.safelyReport(
                name = "windows_capture_stop_completed",
                properties = mapOf(
                    "backend" to stopBackend,
                    "recovery_count" to recoveryCount,
                ),
            )
        } catch (error: Throwable) {
            phase = WindowsCaptureSessionPhase.FAILED
            eventSink.safelyReport(
                name = "windows_capture_stop_failed",
                properties = mapOf(
                    "backend" to stopBackend,
                    "recovery_count" to recoveryCount,
                ) + errorProperties(error),
            )
            throw error
        } finally {
            // Cleared whether stop succeeds or fails; active and recoveryCount are left for the
            // next start to reset.
            windowId = null
            selectedWindow = null
            fallbackReason = null
        }
    }

    private fun recoverModern(error: WindowsCaptureException) {
        phase = WindowsCaptureSessionPhase.RECOVERING
        reportRecoveryStarted(phase = "frame_read", error = error)
        modern.stopQuietly()
        // A vanished window must be replaced by a matching one; if none is found, the session
        // fails with the original error.
        val recoveredWindowId = if (error.code == WindowsCaptureErrorCode.WINDOW_NOT_FOUND) {
            val replacement = findReplacementWindow()
            if (replacement == null) {
                phase = WindowsCaptureSessionPhase.FAILED
                throw error
            }
            selectedWindow = replacement
            replacement.id ?: kotlin.run {
                phase = WindowsCaptureSessionPhase.FAILED
                throw error
            }
        } else {
            requireWindowId()
        }
        // Counted once per recovery, however many restart attempts follow.
        recoveryCount += 1
        windowId = recoveredWindowId

        var lastError: WindowsCaptureException? = null
        // Restarts retry like startInternal but emit no events and never fall back to legacy.
        for (attempt in 0 until MAX_WGC_START_ATTEMPTS) {
            try {
                modern.start(recoveredWindowId)
                return
            } catch (startError: WindowsCaptureException) {
                lastError = startError
                if (!startError.canRetryWgc() || attempt == MAX_WGC_START_ATTEMPTS - 1) {
                    break
                }
                modern.stopQuietly()
            }
        }
        phase = WindowsCaptureSessionPhase.FAILED
        throw lastError ?: requireNotNull(lastError)
    }

    private fun findReplacementWindow(): WindowsCaptureWindowInfo? {
        val previous = selectedWindow ?: return null
        // Only windows of the same process, compared ignoring case, qualify; a null previous
        // process name leaves no candidates.
        val candidates = modern.listWindows().filter { candidate ->
            previous.processName != null && candidate.processName.equals(previous.processName, ignoreCase = true)
        }
        // Prefers the single candidate with the same title, else the sole candidate; two
        // same-process windows with other titles give null.
        return candidates.singleOrNull { candidate -> candidate.title == previous.title }
            ?: candidates.singleOrNull()
    }

    // Callers report before incrementing recoveryCount, so recoveryCount + 1 numbers the recovery
    // now starting.
    private fun reportRecoveryStarted(phase: String, error: WindowsCaptureException) {
        eventSink.safelyReport(
            name = "windows_capture_recovery_started",
            properties = mapOf(
                "backend" to "wgc",
                "phase" to phase,
                "error_code" to error.code.name,
                "error_message" to error.safeMessage(),
                "window_id" to windowId,
                "recovery_count" to recoveryCount + 1,
            ) + error.nativeDiagnosticProperties(),
        )
    }

    private fun reportRecoverySucceeded(phase: String) {
        eventSink.safelyReport(
            name = "windows_capture_recovery_succeeded",
            properties = mapOf(
                "backend" to "wgc",
                "phase" to phase,
                "window_id" to windowId,
                "recovery_count" to recoveryCount,
            ),
        )
    }

    private fun startLegacy(windowId: String, phase: String, primaryError: WindowsCaptureException) {
        val fallback = activateLegacy(phase = phase, error = primaryError)
        try {
            // On success the phase stays DEGRADED as set by activateLegacy; on failure legacy
            // remains active and the GDI error is rethrown after reporting.
            fallback.start(windowId)
            eventSink.safelyReport(
                name = "windows_capture_backend_fallback_succeeded",
                properties = mapOf(
                    "from_backend" to "wgc",
                    "to_backend" to "gdi",
                    "phase" to phase,
                    "window_id" to windowId,
                    "primary_error_code" to primaryError.code.name,
                ),
            )
        } catch (fallbackError: WindowsCaptureException) {
            eventSink.safelyReport(
                name = "windows_capture_backend_fallback_failed",
                properties = mapOf(
                    "from_backend" to "wgc",
                    "to_backend" to "gdi",
                    "phase" to phase,
                    "window_id" to windowId,
                    "primary_error_code" to primaryError.code.name,
                    "fallback_error_code" to fallbackError.code.name,
                    "fallback_error_message" to fallbackError.safeMessage(),
                ),
            )
            throw fallbackError
        }
    }

    private fun activateLegacy(
        phase: String,
        error: WindowsCaptureException,
    ): WindowsGraphicsCaptureBackend {
        // Reported before anything changes, so window_id is the window being captured when WGC
        // failed.
        eventSink.safelyReport(
            name = "windows_capture_backend_fallback_started",
            properties = mapOf(
                "from_backend" to "wgc",
                "to_backend" to "gdi",
                "phase" to phase,
                "error_code" to error.code.name,
                "error_message" to error.safeMessage(),
                "window_id" to windowId,
            ),
        )
        modern.closeQuietly()
        // The string parameter phase feeds the reason and event, while this.phase is the session
        // enum field.
        fallbackReason = "$phase:${error.code.name.lowercase()}"
        this.phase = WindowsCaptureSessionPhase.DEGRADED
        val backend = legacy ?: legacyProvider().also { legacy = it }
        active = backend
        return backend
    }

    // Used when restarting WGC for errors other than WINDOW_NOT_FOUND, and fails if no window is
    // selected.
    private fun requireWindowId(): String {
        return windowId ?: throw WindowsCaptureException(
            WindowsCaptureErrorCode.CAPTURE_START_FAILED,
            "capture window is unavailable for fallback",
        )
    }

    private companion object {
        const val MAX_WGC_START_ATTEMPTS = 3
        const val MAX_WGC_FRAME_ATTEMPTS = 3
    }
}
