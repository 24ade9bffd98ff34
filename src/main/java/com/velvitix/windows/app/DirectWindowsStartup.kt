/*
 * Records the outcome of a direct Windows launch once per instance. The observer thread from
 * startWatching waits on a one-shot latch that onStage releases for the listed stages, or gives up
 * after 20 seconds, then calls finish; the caller may also call finish with an exit code. The
 * synchronized finished flag lets only the first call record the outcome, start the reporter and
 * delete the state file.
 */
package com.velvitix.windows.app

import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class DirectWindowsStartup(
    private val launcher: Path,
    private val startupId: UUID,
    private val attemptId: UUID,
    private val state: Path,
) {
    private val startedAt = System.currentTimeMillis()
    private val observed = CountDownLatch(1)
    private var finished = false

    fun startWatching() {
        Thread({
            // The await result is ignored, so a timeout also finishes, with a null exit code.
            observed.await(20, TimeUnit.SECONDS)
            finish()
        }, "windows-direct-startup-observer").apply { isDaemon = true }.start()
    }

    fun onStage(event: String) {
        when (event) {
            "startup_exception",
            "swing_window_shown",
            "compose_window_shown",
            "existing_instance_detected",
            -> observed.countDown()
        }
    }

    @Synchronized
    fun finish(exitCode: Int? = null) {
        if (finished) return
        finished = true
        observed.countDown()
        try {
            val root = WindowsStartupDiagnostics.directLaunchEvidence
            recordWindowsStartupOutcome(
                startupId = startupId,
                attemptId = attemptId,
                startedAtMs = startedAt,
                observedAtMs = System.currentTimeMillis(),
                progress = readDesktopStartupProgress(state),
                exitCode = exitCode,
                fields = mapOf(
                    "launch_mode" to "direct",
                    "requested_render_api" to desktopRequestedRenderer(),
                    "software_retry_result" to "not_attempted",
                ) + root,
            )
            startWindowsStartupReporter(launcher)
        } finally {
            // Runs even when recording or starting the reporter throws.
            runCatching { Files.deleteIfExists(state) }
        }
    }
}
