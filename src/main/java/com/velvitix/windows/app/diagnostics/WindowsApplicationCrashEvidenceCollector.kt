/*
 * Finds Windows Application-log crash events that belong to one process and summarizes the best
 * match as an ordered evidence map. collect checks the platform and its inputs, asks the event log
 * for Application Error (1000) and Windows Error Reporting (1001) events, and passes the parsed
 * records to buildEvidence. buildEvidence keeps events inside the process lifetime, picks the
 * newest event for the process id, and pairs it with a related error-report event. Small extension
 * helpers read named event fields case-insensitively and normalize the values. Any exception
 * during the query or the build makes collect return null.
 */
package com.velvitix.windows.app.diagnostics

import java.time.Instant
import java.util.Locale

internal object WindowsApplicationCrashEvidenceCollector {
    fun collect(
        processId: Long,
        processStartedAtMs: Long,
        observedAtMs: Long,
    ): Map<String, Any?>? {
        // No evidence on other platforms, for non-positive ids or start times, or when the
        // observation time is earlier than the start.
        if (!isWindows() || processId <= 0L || processStartedAtMs <= 0L || observedAtMs < processStartedAtMs) {
            return null
        }
        return runCatching {
            // Looks back two minutes before start, clamped at the epoch; start 1_000_000 gives
            // since 880_000. Instant prints ISO-8601 for the SystemTime comparison.
            val since = Instant.ofEpochMilli((processStartedAtMs - CORRELATION_SLOP_MS).coerceAtLeast(0))
            val query = "*[System[(EventID=1000 or EventID=1001) and TimeCreated[@SystemTime >= '$since']]]"
            val events = queryWindowsEvents(
                channel = "Application",
                expression = query,
                maxEvents = MAX_EVENTS,
                parseEvent = WindowsSystemCrashEvidenceCollector::parseEventXml,
            )
            buildEvidence(
                events = events,
                processId = processId,
                processStartedAtMs = processStartedAtMs,
                observedAtMs = observedAtMs,
            )
        }.getOrNull()
    }

    internal fun buildEvidence(
        events: List<WindowsSystemEventRecord>,
        processId: Long,
        processStartedAtMs: Long,
        observedAtMs: Long,
    ): Map<String, Any?>? {
        // Both window ends are inclusive and widened by the slop; newest-first sorting makes each
        // firstOrNull below pick the latest match.
        val candidates = events
            .filter { it.timestampMs in (processStartedAtMs - CORRELATION_SLOP_MS)..(observedAtMs + CORRELATION_SLOP_MS) }
            .sortedByDescending(WindowsSystemEventRecord::timestampMs)
        // An Application Error for this process wins; otherwise a matching error-report event is
        // used; with neither, there is no evidence.
        val selected = candidates.firstOrNull { it.isApplicationError && it.processId() == processId }
            ?: candidates.firstOrNull { it.isWindowsErrorReporting && it.processId() == processId }
            ?: return null

        val applicationName = selected.data("AppName", "ApplicationName", "P1")?.fileNameOnly()
        val selectedReportId = selected.data("ReportId", "IntegratorReportId")?.guidOnly()
        // Matching WER event: same record, same process, same report id, or same application name.
        val counterpart = candidates.firstOrNull { candidate ->
            if (!candidate.isWindowsErrorReporting) return@firstOrNull false
            // When the selected event is itself an error-report event, it becomes its own
            // counterpart.
            if (candidate === selected) return@firstOrNull true
            if (candidate.processId() == processId) return@firstOrNull true
            if (selectedReportId != null && candidate.data("ReportId")?.guidOnly() == selectedReportId) return@firstOrNull true
            // A candidate without a name is rejected; when applicationName is null, equals returns
            // false, so name matching never succeeds.
            val candidateName = candidate.data("AppName", "ApplicationName", "P1")?.fileNameOnly() ?: return@firstOrNull false
            candidateName.equals(applicationName, ignoreCase = true)
        }
        // Null values are dropped, and the remaining keys keep this insertion order.
        return linkedMapOf(
            "schemaVersion" to 1,
            "classification" to "application_crash",
            "confidence" to "confirmed",
            "correlation" to "process_id",
            "eventId" to selected.eventId,
            "provider" to selected.provider.take(100),
            "eventRecordId" to selected.recordId,
            "eventTimestampMs" to selected.timestampMs,
            "processId" to processId,
            "applicationName" to applicationName,
            "faultingModule" to selected.data("ModuleName", "FaultingModuleName")?.fileNameOnly(),
            "moduleVersion" to selected.data("ModuleVersion", "FaultingModuleVersion")?.takeIf { it.matches(Regex("[0-9.]{1,24}")) },
            "exceptionCode" to selected.data("ExceptionCode", "ExceptionCodeHex")?.normalizedHex(minimumWidth = 8),
            "faultOffset" to selected.data("FaultingOffset", "FaultOffset")?.normalizedHex(),
            "werEventRecordId" to counterpart?.recordId,
            "werEventTimestampMs" to counterpart?.timestampMs,
            "werReportId" to (counterpart?.data("ReportId")?.guidOnly() ?: selectedReportId),
            "werEventName" to counterpart?.data("EventName")?.stableToken(),
        ).filterValues { it != null }
    }

    private val WindowsSystemEventRecord.isApplicationError: Boolean
        get() = eventId == 1000 && provider.equals("Application Error", ignoreCase = true)

    private val WindowsSystemEventRecord.isWindowsErrorReporting: Boolean
        get() = eventId == 1001 && provider.equals("Windows Error Reporting", ignoreCase = true)

    private fun WindowsSystemEventRecord.processId(): Long? = data(
        "ProcessId",
        "FaultingProcessId",
        "FaultingProcessID",
    )?.let(::parseProcessId)

    /**
     * The names are tried in argument order; the first present key wins even if its value is
     * empty.
     */
    private fun WindowsSystemEventRecord.data(vararg names: String): String? = names
        .firstNotNullOfOrNull { name -> namedData.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value }

    private fun parseProcessId(value: String): Long? = value.trim().let { trimmed ->
        if (trimmed.startsWith("0x", ignoreCase = true)) trimmed.substring(2).toLongOrNull(16)
        else trimmed.toLongOrNull()
    }

    private fun String.normalizedHex(minimumWidth: Int = 1): String? {
        // The whole trimmed string must be an optional 0x prefix plus 1 to 16 hex digits.
        val match = HEX.matchEntire(trim()) ?: return null
        val value = match.groupValues[1].toULongOrNull(16) ?: return null
        return "0x%0${minimumWidth}X".format(java.util.Locale.ROOT, value.toLong())
    }

    /**
     * Strips both backslash and slash directory parts, caps the result at 160 characters, and
     * turns blank into null.
     */
    private fun String.fileNameOnly(): String? = trim().substringAfterLast('\\').substringAfterLast('/').take(160).takeIf(String::isNotBlank)

    private fun String.guidOnly(): String? = GUID.find(this)?.value

    /**
     * Gives null when the first 100 trimmed characters include anything besides letters, digits,
     * dot, underscore or hyphen.
     */
    private fun String.stableToken(): String? = trim().take(100).takeIf { it.matches(Regex("[A-Za-z0-9._-]+")) }

    private fun isWindows(): Boolean = System.getProperty("os.name", "").lowercase(Locale.ROOT).contains("windows")

    private val GUID = Regex("(?i)\\b[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\b")
    private val HEX = Regex("(?i)(?:0x)?([0-9a-f]{1,16})")
    private const val MAX_EVENTS = 32
    private const val CORRELATION_SLOP_MS = 120_000L
}
