/*
 * Checks whether Skia rendering works in this process in three steps: it reads the default font
 * manager, draws into a 1x1 raster surface, and shows an off-screen Compose window whose first
 * drawn frame releases a latch. A timestamped diagnostics event is logged before and after each
 * step. Any exception, or a first frame that does not arrive within the timeout, yields false. If
 * a window was created, it is disposed on the AWT event thread in every case. A separate daemon
 * watchdog, closed by its caller, writes a thread dump if it is still active after its delay,
 * which covers hangs the probe itself cannot report.
 */
package com.velvitix.windows.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.velvitix.windows.app.WindowsStartupDiagnostics
import java.awt.EventQueue
import java.awt.Window
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.Surface

internal fun runWindowsSkikoProbeCommand(probeId: String): Boolean {
    val startedAt = System.nanoTime()
    var window: ComposeWindow? = null
    // The system property takes precedence over the environment variable, and "default" is only a
    // label for the log; it is not applied anywhere.
    val renderApi = System.getProperty(SKIKO_RENDER_API_PROPERTY)
        ?: System.getenv(SKIKO_RENDER_API_ENVIRONMENT)
        ?: "default"
    stage(
        probeId,
        startedAt,
        "skiko_probe_started",
        mapOf(
            "os_name" to System.getProperty("os.name"),
            "os_version" to System.getProperty("os.version"),
            "os_arch" to System.getProperty("os.arch"),
            "java_version" to System.getProperty("java.version"),
            "java_vendor" to System.getProperty("java.vendor"),
            "session" to System.getenv("SESSIONNAME"),
            "render_api" to renderApi,
        ),
    )

    // Every thrown failure, including the check below, becomes false with a skiko_probe_failed
    // event rather than propagating to the caller.
    return runCatching {
        stage(probeId, startedAt, "skiko_probe_font_manager_starting")
        val fontFamilies = FontMgr.default.familiesCount
        stage(
            probeId,
            startedAt,
            "skiko_probe_font_manager_ready",
            mapOf("families" to fontFamilies),
        )
        // Zero font families throws IllegalStateException, which the getOrElse below reports as a
        // failed probe.
        check(fontFamilies > 0)

        stage(probeId, startedAt, "skiko_probe_raster_surface_starting")
        Surface.makeRasterN32Premul(width = 1, height = 1).use { surface ->
            surface.canvas.clear(0)
        }
        stage(probeId, startedAt, "skiko_probe_raster_surface_ready")

        // The latch is counted down on every draw, but only the first one releases the wait; the
        // flag keeps the first-frame event from being logged again on redraws.
        val drawn = CountDownLatch(1)
        val firstFrameDrawn = AtomicBoolean(false)
        stage(probeId, startedAt, "skiko_probe_awt_dispatch_starting")
        // The window must be created and shown on the AWT event thread; invokeAndWait blocks until
        // this block finishes, so window is set before the await below starts.
        EventQueue.invokeAndWait {
            stage(probeId, startedAt, "skiko_probe_awt_dispatch_entered")
            val probeWindow = ComposeWindow()
            stage(probeId, startedAt, "skiko_probe_window_created")
            // Tiny undecorated, non-focusable window placed off-screen so the probe stays invisible.
            probeWindow.type = Window.Type.UTILITY
            probeWindow.isUndecorated = true
            probeWindow.focusableWindowState = false
            probeWindow.setSize(WINDOW_SIZE_PIXELS, WINDOW_SIZE_PIXELS)
            probeWindow.setLocation(OFFSCREEN_COORDINATE, OFFSCREEN_COORDINATE)
            probeWindow.setContent {
                BasicText("A")
                // Remembering the lambda keeps one stable draw function across recompositions
                // instead of a new instance each time.
                val draw: DrawScope.() -> Unit = remember(firstFrameDrawn, probeId, startedAt, drawn) {
                    {
                        drawRect(Color.Black)
                        if (firstFrameDrawn.compareAndSet(false, true)) {
                            stage(probeId, startedAt, "skiko_probe_first_frame_drawn")
                        }
                        drawn.countDown()
                    }
                }
                Canvas(Modifier.fillMaxSize(), onDraw = draw)
            }
            probeWindow.isVisible = true
            stage(probeId, startedAt, "skiko_probe_window_visible")
            // Published to the outer variable so that the cleanup in also can dispose the window
            // after the result is known.
            window = probeWindow
        }
        stage(probeId, startedAt, "skiko_probe_awt_dispatch_completed")

        // Gives up after four seconds without a frame, which is reported as a timeout rather than
        // an exception.
        val renderedFirstFrame = drawn.await(
            FIRST_FRAME_TIMEOUT_SECONDS,
            TimeUnit.SECONDS,
        )
        stage(
            probeId,
            startedAt,
            if (renderedFirstFrame) {
                "skiko_probe_succeeded"
            } else {
                "skiko_probe_first_frame_timeout"
            },
            mapOf("supported" to renderedFirstFrame),
        )
        renderedFirstFrame
    }.getOrElse { error ->
        stage(
            probeId,
            startedAt,
            "skiko_probe_failed",
            mapOf(
                "exception_type" to error.javaClass.name,
                "message" to error.message,
            ),
        )
        false
    }.also {
        // Runs after both the success and failure paths; a dispose error is logged but does not
        // change the returned result.
        window?.let { probeWindow ->
            stage(probeId, startedAt, "skiko_probe_window_dispose_starting")
            runCatching {
                EventQueue.invokeAndWait { probeWindow.dispose() }
            }.onSuccess {
                stage(probeId, startedAt, "skiko_probe_window_disposed")
            }.onFailure { error ->
                stage(
                    probeId,
                    startedAt,
                    "skiko_probe_window_dispose_failed",
                    mapOf(
                        "exception_type" to error.javaClass.name,
                        "message" to error.message,
                    ),
                )
            }
        }
    }
}

/**
 * Sleeps for the delay and, if close has not been called by then, dumps all threads; a null dump
 * path is logged as write_failed.
 */
internal fun startWindowsSkikoProbeWatchdog(probeId: String): AutoCloseable {
    val active = AtomicBoolean(true)
    val watchdog = Thread(
        {
            try {
                Thread.sleep(WATCHDOG_DELAY_SECONDS * 1_000L)
                if (active.get()) {
                    val dumpPath = WindowsStartupDiagnostics.writeThreadDump(probeId)
                    WindowsStartupDiagnostics.record(
                        "skiko_probe_watchdog_fired",
                        mapOf(
                            "probe_id" to probeId,
                            "thread_dump" to (dumpPath ?: "write_failed"),
                        ),
                    )
                }
            } catch (_: InterruptedException) {
                // Close interrupts the sleep, so this restores the interrupt flag and the thread
                // ends without logging anything.
                Thread.currentThread().interrupt()
            }
        },
        SKIKO_PROBE_WATCHDOG_THREAD_NAME,
    ).apply {
        // A daemon thread, so a pending watchdog never keeps the JVM running.
        isDaemon = true
        start()
    }
    return AutoCloseable {
        active.set(false)
        watchdog.interrupt()
    }
}

// Records a diagnostics event tagged with the probe id and the time elapsed since the probe started.
private fun stage(
    probeId: String,
    startedAt: Long,
    event: String,
    properties: Map<String, Any?> = emptyMap(),
) {
    // Uses nanoTime differences, which do not shift when the wall clock changes.
    val elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt)
    WindowsStartupDiagnostics.record(
        event,
        mapOf("probe_id" to probeId, "elapsed_ms" to elapsedMs) + properties,
    )
}

/**
 * Two seconds longer than the first-frame timeout, leaving the probe time to report its own
 * timeout before the dump fires.
 */
private const val WATCHDOG_DELAY_SECONDS = 6L
private const val FIRST_FRAME_TIMEOUT_SECONDS = 4L
private const val WINDOW_SIZE_PIXELS = 16
private const val OFFSCREEN_COORDINATE = -32_000
