/*
 * Pulls frames from the pipeline until the coroutine is cancelled or a fatal failure ends the
 * session through handleLoopFailure. Accepted frames are marked processed under the starter's
 * lock. Each handled failure is recorded first; then temporary visibility loss is polled through,
 * other capture errors end the loop at once, and other errors end it after three in a row.
 */
package com.velvitix.windows.app.runtime

import com.velvitix.recognition.windows.capture.WindowsCaptureException
import com.velvitix.recognition.windows.pipeline.WindowsRecognitionPipeline
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.runCaptureLoop(
    pipeline: WindowsRecognitionPipeline,
    starter: WindowsLiveRecognitionStarter,
    session: WindowsLiveRecognitionSession,
) {
    // Counts non-capture errors only; any successful pass resets it.
    var consecutiveFailures = 0
    // Start of the current visibility outage, or null while capture works.
    var blockedSinceMs: Long? = null
    while (isActive) {
        try {
            val frame = pipeline.processNextFrame(starter.routeKey)
            frame?.use { processed ->
                synchronized(starter) {
                    // Ignore frames from a stale session or captured before the last game reset.
                    if (
                        starter.activeSession === session &&
                        pipeline.isFrameAfterLastGameReset(processed.frameIndex)
                    ) {
                        starter.markFrameProcessed(processed)
                    }
                }
            }
            // blocked_ms is clamped at zero because the wall clock can move backwards.
            blockedSinceMs?.let { startedAtMs ->
                starter.report(
                    "windows_capture_visibility_restored",
                    "blocked_ms" to
                        (starter.clock() - startedAtMs).coerceAtLeast(0L),
                )
            }
            blockedSinceMs = null
            consecutiveFailures = 0
        } catch (error: Throwable) {
            // Errors not classed as handled propagate and end the coroutine without calling
            // handleLoopFailure.
            if (!error.isHandledRuntimeFailure()) throw error
            starter.inferencePerformanceAggregator.recordFailure(starter.clock())
            if (
                error is WindowsCaptureException &&
                error.code.isTemporaryVisibilityFailure()
            ) {
                // Only the first failure of a blocked stretch sets the start time and calls
                // markCaptureBlocked.
                val startedAtMs =
                    blockedSinceMs ?: starter.clock().also {
                        blockedSinceMs = it
                        starter.markCaptureBlocked(error)
                    }
                // Keep polling while the capture is temporarily hidden, up to 7 seconds.
                if (starter.clock() - startedAtMs < 7000L) {
                    delay(250L)
                    continue
                }
            }
            // Also reached once a visibility outage reaches 7000 ms, which ends the session.
            if (error is WindowsCaptureException) {
                starter.handleLoopFailure(session, error)
                return
            }
            consecutiveFailures++
            val reason = error.message ?: error.javaClass.simpleName
            starter.report(
                "windows_live_frame_failed",
                "consecutive_failures" to consecutiveFailures,
                "message" to reason,
            )
            starter.diagnosticRuntime?.onCaptureError(error)
            // There is no delay between these retries, so the third consecutive failure ends the
            // session.
            if (consecutiveFailures >= 3) {
                starter.handleLoopFailure(session, error)
                return
            }
        }
    }
}
