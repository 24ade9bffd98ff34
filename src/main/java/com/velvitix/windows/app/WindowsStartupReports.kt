package com.velvitix.windows.app

import com.velvitix.windows.app.analytics.WindowsAnalytics
import com.velvitix.windows.app.analytics.createWindowsSlsAnalytics
import com.velvitix.windows.app.settings.WindowsAppDirectories
import com.google.gson.reflect.TypeToken
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

private const val DESKTOP_STARTUP_FAILURE_EVENT = "windows_desktop_startup_failed"
private const val OUTCOME_RECORD_PREFIX = "outcome-"
private const val FAILURE_RECORD_PREFIX = "failure-"

/**
 * Startup outcomes and failures wait as JSON records in diagnostics/startup-reports until a
 * detached --internal-startup-report run sends them, so a launch never waits on the network.
 */
private fun startupReportDirectory(): Path =
    WindowsAppDirectories.default().diagnostics.resolve("startup-reports")

private fun startupFailureRecord(attemptId: UUID): Path =
    startupReportDirectory().resolve("$FAILURE_RECORD_PREFIX$attemptId.json")

internal fun enqueueWindowsStartupOutcome(startupId: UUID, properties: Map<String, String>) =
    writeStartupRecord(startupReportDirectory().resolve("$OUTCOME_RECORD_PREFIX$startupId.json"), properties)

internal fun enqueueWindowsStartupFailure(attemptId: UUID, properties: Map<String, String>) =
    writeStartupRecord(startupFailureRecord(attemptId), properties)

/**
 * The software retry's result joins the failure record of the attempt it retried, so one failure
 * event carries both.
 */
internal fun writeWindowsStartupRetry(attemptId: UUID, properties: Map<String, String>) {
    val record = startupFailureRecord(attemptId)
    writeStartupRecord(record, readStartupRecord(record).orEmpty() + properties)
}

/**
 * Starts this launcher again as a detached report run; failing to start it leaves the records
 * queued for the next launch.
 */
internal fun startWindowsStartupReporter(launcher: Path) {
    runCatching {
        ProcessBuilder(launcher.toString(), STARTUP_REPORT_ARGUMENT)
            .directory(launcher.parent?.toFile())
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
    }
}

/**
 * Returns false for any launch other than the report run. The report run sends each queued record
 * as its event and deletes it; a record that can't be read or deleted stays for the next run.
 */
internal fun runWindowsStartupReportCommand(
    args: Array<String>,
    analyticsFactory: () -> WindowsAnalytics = ::createWindowsSlsAnalytics,
): Boolean {
    if (args.singleOrNull() != STARTUP_REPORT_ARGUMENT) return false
    val records = runCatching { Files.list(startupReportDirectory()).use { it.toList() } }
        .getOrDefault(emptyList())
        .sorted()
    if (records.isEmpty()) return true
    val analytics = analyticsFactory()
    try {
        records.forEach { record ->
            val name = record.fileName.toString()
            val event = when {
                name.startsWith(OUTCOME_RECORD_PREFIX) -> DESKTOP_STARTUP_OUTCOME_EVENT
                name.startsWith(FAILURE_RECORD_PREFIX) -> DESKTOP_STARTUP_FAILURE_EVENT
                else -> return@forEach
            }
            val properties = readStartupRecord(record) ?: return@forEach
            analytics.track(event, properties)
            runCatching { Files.deleteIfExists(record) }
        }
    } finally {
        // Closing flushes what the analytics queued, waiting a bounded time.
        analytics.close()
    }
    return true
}

private fun readStartupRecord(record: Path): Map<String, String>? = runCatching {
    WindowsJson.default.fromJson<Map<String, String>>(
        Files.readString(record),
        object : TypeToken<Map<String, String>>() {}.type,
    )
}.getOrNull()

private fun writeStartupRecord(record: Path, properties: Map<String, String>) {
    Files.createDirectories(record.parent)
    Files.writeString(record, WindowsJson.default.toJson(properties))
}
