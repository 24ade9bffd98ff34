/*
 * Tests the desktop startup diagnostics: queued startup reports sent by the report command,
 * progress read back from an attempt's stage file, and launcher output classification. Before each
 * test, user.home points at a fresh temporary directory, so `WindowsAppDirectories.default()` and
 * the attempt paths resolve inside it. After each test, the shared desktop attempt id is cleared
 * and user.home is restored. The report test swaps in an in-memory analytics sink that records
 * every tracked event and whether it was closed.
 */
package com.velvitix.windows.app

import com.velvitix.windows.app.analytics.WindowsAnalytics
import com.velvitix.windows.app.analytics.WindowsPurchaseAnalyticsEvent
import com.velvitix.windows.app.settings.WindowsAppDirectories
import java.nio.file.Files
import java.util.UUID
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class WindowsStartupTest {
    /**
     * Read when the instance is constructed, before `home()` replaces the property, so `restore()`
     * can put back the real home.
     */
    private val userHome = System.getProperty("user.home")

    @BeforeTest
    fun home() {
        System.setProperty("user.home", Files.createTempDirectory("startup-home").toString())
    }

    @AfterTest
    fun restore() {
        // `record` writes to whichever attempt is set here, so it is cleared to keep one test's
        // attempt out of the next.
        WindowsStartupDiagnostics.desktopAttemptId = null
        System.setProperty("user.home", userHome)
    }

    @Test
    fun `queued outcome and failure with its retry are sent by the report run and deleted`() {
        val startupId = UUID.randomUUID()
        val attemptId = UUID.randomUUID()
        // The failure and its retry share `attemptId`; the assertion below expects the retry
        // result merged into the failure's properties as a single failed event.
        enqueueWindowsStartupFailure(attemptId, mapOf("startup_stage" to "compose_first_draw", "exit_code" to "0xC0000409"))
        writeWindowsStartupRetry(attemptId, mapOf("software_retry_result" to "window_shown"))
        enqueueWindowsStartupOutcome(startupId, mapOf("startup_outcome" to "window_shown"))

        val sent = mutableListOf<Pair<String, Map<String, Any?>>>()
        var closed = false
        val analytics = object : WindowsAnalytics {
            override fun setAccount(userId: String) = Unit
            override fun clearAccount() = Unit
            override fun track(eventName: String, properties: Map<String, Any?>) {
                sent += eventName to properties
            }
            override fun trackPurchase(event: WindowsPurchaseAnalyticsEvent) = Unit
            override fun close() {
                closed = true
            }
        }
        // Any argument other than `STARTUP_REPORT_ARGUMENT` returns false and must not send
        // anything.
        assertFalse(runWindowsStartupReportCommand(arrayOf("--host-status")) { analytics })
        assertTrue(sent.isEmpty())

        // The sent events are compared as a set, so their send order is not checked.
        assertTrue(runWindowsStartupReportCommand(arrayOf(STARTUP_REPORT_ARGUMENT)) { analytics })
        assertEquals(
            setOf(
                "windows_desktop_startup_failed" to mapOf(
                    "startup_stage" to "compose_first_draw",
                    "exit_code" to "0xC0000409",
                    "software_retry_result" to "window_shown",
                ),
                DESKTOP_STARTUP_OUTCOME_EVENT to mapOf("startup_outcome" to "window_shown"),
            ),
            sent.toSet(),
        )
        // The report run closes the analytics instance it was handed.
        assertTrue(closed)
        val queue = WindowsAppDirectories.default().diagnostics.resolve("startup-reports")
        // Every queued report is deleted once it is sent, leaving the queue directory empty.
        assertEquals(0, Files.list(queue).use { it.count() })
    }

    @Test
    fun `progress is read back from the stages an attempt recorded`() {
        val attemptId = UUID.randomUUID()
        val state = WindowsStartupDiagnostics.desktopAttemptPath(attemptId)
        // Before the state file exists, reading it yields the default progress.
        assertEquals(DesktopStartupProgress(), readDesktopStartupProgress(state))
        Files.createDirectories(state.parent)
        Files.createFile(state)
        WindowsStartupDiagnostics.desktopAttemptId = attemptId
        WindowsStartupDiagnostics.record("process_started")
        WindowsStartupDiagnostics.record("crash_bootstrap_ready", mapOf("crashpad_ready" to false))
        WindowsStartupDiagnostics.record("ui_toolkit_selected", mapOf("toolkit" to "compose"))
        // A probe exit code of 3 is expected back as `probeOutcome` "failed" with `probeExitCode`
        // 3.
        WindowsStartupDiagnostics.record("skiko_probe_process_exited", mapOf("exit_code" to 3))
        WindowsStartupDiagnostics.record("compose_bootstrap_started")
        WindowsStartupDiagnostics.record(DESKTOP_FIRST_DRAW, mapOf("actual_render_api" to "OPENGL"))
        WindowsStartupDiagnostics.record(DESKTOP_WINDOW_SHOWN, mapOf("actual_render_api" to "OPENGL"))

        // The expected value takes `timeline` from the result itself because its millisecond
        // offsets depend on timing; the regex below checks its shape instead.
        val progress = readDesktopStartupProgress(state)
        assertEquals(
            DesktopStartupProgress(
                stage = DESKTOP_WINDOW_SHOWN,
                jvmPid = ProcessHandle.current().pid(),
                actualRenderer = "OPENGL",
                crashpadReady = false,
                timeline = progress.timeline,
                toolkit = "compose",
                firstDraw = true,
                probeOutcome = "failed",
                probeExitCode = 3,
            ),
            progress,
        )
        // The first stage has offset 0 and the others have non-negative offsets.
        // `compose_bootstrap_started` was recorded but is not expected in the timeline.
        assertTrue(
            progress.timeline!!.matches(
                Regex("process_started:0,crash_bootstrap_ready:\\d+,ui_toolkit_selected:\\d+,skiko_probe_process_exited:\\d+,compose_first_draw:\\d+,compose_window_shown:\\d+"),
            ),
        )

        // Lines without a pid and a trailing line without its newline are not read.
        Files.writeString(
            state,
            "window_ready 0 5 - - -\nexisting_instance_detected 7 10 - - true\n" +
                "startup_exception 7 30 - - java.io.IOException\nwindow_ready 7 40",
        )
        // Trace: the pid-0 line is skipped, `existing_instance_detected` at 10 becomes offset 0,
        // `startup_exception` at 30 becomes 20, and the unterminated `window_ready` line is
        // ignored, so the stage stays `startup_exception`.
        val exited = readDesktopStartupProgress(state)
        assertEquals("startup_exception", exited.stage)
        assertEquals("existing_instance_detected:0,startup_exception:20", exited.timeline)
        assertEquals(true to true, exited.existingInstance to exited.existingWindowActivated)
        assertEquals("java.io.IOException", exited.exceptionType)
        // For progress that found an existing instance, exit code 1 maps to the
        // "existing_instance" outcome.
        assertEquals("existing_instance", desktopStartupOutcome(exited, 1))
    }

    @Test
    fun `launcher output is classified by the first phrase it matches`() {
        // Whitespace and line breaks alone count as "empty".
        assertEquals("empty", classifyDesktopLauncherOutput(" \r\n"))
        // The output contains both the rejected-option line and the generic JVM creation error,
        // and it is classified as "jvm_option_rejected".
        assertEquals(
            "jvm_option_rejected",
            classifyDesktopLauncherOutput("Unrecognized VM option 'Foo'\nError: Could not create the Java Virtual Machine."),
        )
        assertEquals("java_entry_not_found", classifyDesktopLauncherOutput("Error: Could not find or load main class X"))
        assertEquals("jvm_launch_failed", classifyDesktopLauncherOutput("Failed to launch JVM"))
        // Text that matches no known phrase is "unclassified".
        assertEquals("unclassified", classifyDesktopLauncherOutput("hello"))
    }
}
