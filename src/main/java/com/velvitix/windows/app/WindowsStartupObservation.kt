/*
 * Builds and records a report describing how one Windows desktop startup attempt ended.
 * beginDirectWindowsStartup creates a per-attempt state file, stores the attempt on
 * WindowsStartupDiagnostics and starts watching it. recordWindowsStartupOutcome merges identity
 * fields with a DesktopStartupProgress snapshot into one ordered property map, records it locally
 * and then queues it.
 */
package com.velvitix.windows.app

import com.velvitix.windows.app.settings.WindowsBuildEnvironment
import java.nio.file.Files
import java.util.UUID

const val DESKTOP_STARTUP_OUTCOME_EVENT = "windows_desktop_startup_outcome"

fun startupReportIdentity(startupId: UUID, attemptId: UUID): Map<String, String> = mapOf(
    "startup_id" to startupId.toString(),
    "desktop_attempt_id" to attemptId.toString(),
    // A non-blank installer log variable means the installer started the app
    "launch_source" to if (System.getenv("VELVITIX_INSTALLER_LAUNCH_LOG").isNullOrBlank()) "shortcut" else "installer",
    "channel" to WindowsBuildEnvironment.channel,
    "version" to WindowsBuildEnvironment.versionName,
    "version_code" to WindowsBuildEnvironment.versionCode.toString(),
    "os_version" to System.getProperty("os.version").orEmpty()
)

/**
 * Formats as eight uppercase hex digits, with negative codes shown as unsigned, so -1 gives
 * "0xFFFFFFFF" and 1 gives "0x00000001".
 */
fun formatStartupExitCode(exitCode: Int): String = "0x%08X".format(exitCode)

/**
 * Checks run in priority order, so a shown window wins even when an exception or exit code is also
 * present; the timeout result applies only when nothing else was observed.
 */
internal fun desktopStartupOutcome(progress: DesktopStartupProgress, exitCode: Int?): String = when {
    progress.windowShown -> "window_shown"
    progress.existingInstance -> "existing_instance"
    progress.exceptionType != null -> "startup_exception"
    exitCode != null -> "exited_before_window"
    else -> "window_timeout"
}

internal fun recordWindowsStartupOutcome(
    startupId: UUID,
    attemptId: UUID,
    startedAtMs: Long,
    observedAtMs: Long,
    progress: DesktopStartupProgress,
    exitCode: Int?,
    fields: Map<String, String>
) {
    // On duplicate keys the right-hand map wins, so caller fields override identity values.
    val identity = startupReportIdentity(startupId, attemptId) + fields
    // Insertion order is kept, and the puts below overwrite any caller field with the same key.
    val properties = linkedMapOf<String, String>().apply {
        putAll(identity)
        put("startup_outcome", desktopStartupOutcome(progress, exitCode))
        put("startup_stage", progress.stage)
        put("startup_started_at_ms", startedAtMs.toString())
        put("startup_observed_at_ms", observedAtMs.toString())
        // A backwards clock is clamped, so a start of 1000 and an observation at 900 give "0".
        put("startup_elapsed_ms", (observedAtMs - startedAtMs).coerceAtLeast(0).toString())
        put("first_draw_observed", progress.firstDraw.toString())
        put("runtime_java_version", System.getProperty("java.version").orEmpty())
        // Optional keys are added only when non-null, so a missing key means the value was not
        // observed.
        progress.timeline?.let { put("timeline_ms", it) }
        exitCode?.let { put("exit_code", formatStartupExitCode(it)) }
        progress.toolkit?.let { put("ui_toolkit", it) }
        progress.actualRenderer?.let { put("actual_render_api", it) }
        progress.existingWindowActivated?.let { put("existing_window_activated", it.toString()) }
        progress.exceptionType?.let { put("startup_exception_type", it) }
        progress.probeOutcome?.let { put("skiko_probe_outcome", it) }
        progress.probeExitCode?.let { put("skiko_probe_exit_code", formatStartupExitCode(it)) }
    }
    WindowsStartupDiagnostics.record("desktop_startup_outcome", properties)
    // Failures while queueing are discarded after the local record has already been written.
    runCatching { enqueueWindowsStartupOutcome(startupId, properties) }
}

/**
 * Returns null when there is no packaged launcher, no launch id, or any step throws, such as
 * createFile finding an existing file.
 */
fun beginDirectWindowsStartup(): DirectWindowsStartup? {
    val launcher = packagedWindowsLauncher() ?: return null
    val startupId = WindowsStartupDiagnostics.launchId ?: return null
    return runCatching {
        val attemptId = UUID.randomUUID()
        val statePath = WindowsStartupDiagnostics.desktopAttemptPath(attemptId).also {
            Files.createDirectories(it.parent)
            Files.createFile(it)
        }
        WindowsStartupDiagnostics.desktopAttemptId = attemptId
        DirectWindowsStartup(launcher, startupId, attemptId, statePath).also {
            WindowsStartupDiagnostics.directStartup = it
            it.startWatching()
        }
    }.getOrNull()
}

/**
 * Returns "explicit" if either the environment variable or the system property is non-blank.
 */
fun desktopRequestedRenderer(): String =
    if (System.getenv("SKIKO_RENDER_API").isNullOrBlank() &&
        System.getProperty("skiko.renderApi").isNullOrBlank()
    ) "default"
    else "explicit"
