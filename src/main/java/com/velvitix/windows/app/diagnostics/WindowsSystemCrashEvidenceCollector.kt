/*
 * Finds Windows System event log entries with IDs 41, 1001 or 6008 near a process's lifetime and
 * turns the most relevant one into a small evidence map. collect checks the platform and
 * timestamps, queries the log from two minutes before process start, and hands parseEventXml to
 * queryWindowsEvents as the per-event parser. buildEvidence then filters by time and classifies.
 * Bugcheck codes, parameters, dump names and report GUIDs come from named Data fields first, then
 * from free text through the regexes. Any exception inside collect yields null.
 */
package com.velvitix.windows.app.diagnostics

import java.io.StringReader
import java.time.Instant
import java.util.Locale
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants

object WindowsSystemCrashEvidenceCollector {
    fun collect(
        processStartedAtMs: Long,
        observedAtMs: Long,
    ): Map<String, Any>? {
        // Returns null when not on Windows, when the start time is unknown (zero or negative), or
        // when the observation comes before the start.
        if (!isWindows() || processStartedAtMs <= 0L || observedAtMs < processStartedAtMs) {
            return null
        }
        return runCatching {
            // The lower bound is clamped at zero, and Instant.toString gives the ISO-8601 UTC text
            // that the SystemTime comparison in the query uses.
            val start = Instant.ofEpochMilli(
                (processStartedAtMs - CORRELATION_SLOP_MS).coerceAtLeast(0L),
            )
            val query = "*[System[(EventID=41 or EventID=1001 or EventID=6008) and " +
                "TimeCreated[@SystemTime >= '$start']]]"
            val events = queryWindowsEvents("System", query, MAX_EVENTS, ::parseEventXml)
            buildEvidence(events, processStartedAtMs, observedAtMs)
        }.getOrNull()
    }

    internal fun buildEvidence(
        events: List<WindowsSystemEventRecord>,
        processStartedAtMs: Long,
        observedAtMs: Long,
    ): Map<String, Any>? {
        // Only events close to the lifetime of the process are considered related to it.
        val lower = processStartedAtMs - CORRELATION_SLOP_MS
        // Example: a start of 600,000 ms and an observation at 900,000 ms accept events stamped
        // 480,000 through 1,020,000 ms, both ends inclusive.
        val upper = observedAtMs + CORRELATION_SLOP_MS
        val candidates = events
            .filter { it.timestampMs in lower..upper }
            .sortedByDescending { it.timestampMs }
        // A confirmed bugcheck anywhere in the window wins over a newer plain event 41 or 6008.
        // Sorting newest first makes each pick the most recent match.
        val bugcheck = candidates.firstOrNull { isConfirmedBugcheck(it) }
        val correlated = bugcheck
            ?: candidates.firstOrNull { it.eventId == 41 || it.eventId == 6008 }
            ?: return null
        val bugcheckCode = bugcheckCode(correlated)
        // Named values come before the positional list, so a named field's text is searched first.
        // The same text can appear in both lists.
        val diagnosticText = (correlated.namedData.values + correlated.values)
        val dumpFile = diagnosticText.firstNotNullOfOrNull(::dumpFileName)
        val reportId = diagnosticText.firstNotNullOfOrNull { GUID.find(it)?.value }
        // The flag only means that some text mentions a .dmp name; nothing here checks that the
        // file exists.
        val reportedDump = dumpFile != null
        return buildMap<String, Any> {
            put("schemaVersion", 1)
            put(
                "classification",
                if (bugcheck != null) "windows_bugcheck" else "unexpected_system_restart",
            )
            put("confidence", if (bugcheck != null) "confirmed" else "possible")
            put("correlation", "active_process_marker")
            put("eventId", correlated.eventId)
            put("provider", correlated.provider.take(100))
            correlated.recordId?.let { put("eventRecordId", it) }
            put("eventTimestampMs", correlated.timestampMs)
            bugcheckCode?.let { put("bugcheckCode", it) }
            put("bugcheckParameters", bugcheckParameters(correlated))
            dumpFile?.let { put("dumpFileName", it) }
            reportId?.let { put("reportId", it) }
            put("dumpCollection", if (reportedDump) "metadata_only" else "not_reported")
        }
    }

    /**
     * DTD support and external entities are switched off, so a DOCTYPE in the event text is not
     * processed. The function returns null unless both EventID and a parseable TimeCreated are
     * found.
     */
    internal fun parseEventXml(xml: String): WindowsSystemEventRecord? {
        val factory = XMLInputFactory.newFactory().apply {
            setProperty(XMLInputFactory.SUPPORT_DTD, false)
            setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
        }
        val reader = factory.createXMLStreamReader(StringReader(xml))
        var eventId: Int? = null
        var provider = ""
        var timestamp: Long? = null
        var recordId: Long? = null
        val named = LinkedHashMap<String, String>()
        val values = ArrayList<String>()
        try {
            while (reader.hasNext()) {
                if (reader.next() != XMLStreamConstants.START_ELEMENT) {
                    continue
                }
                // Start elements without a local name are skipped.
                when (reader.localName ?: continue) {
                    "EventID" -> eventId = reader.elementText.trim().toIntOrNull()
                    "Provider" -> provider = reader.getAttributeValue(null, "Name").orEmpty()
                    "TimeCreated" -> timestamp = reader.getAttributeValue(null, "SystemTime")
                        ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

                    "EventRecordID" -> recordId = reader.elementText.trim().toLongOrNull()
                    "Data" -> {
                        val name = reader.getAttributeValue(null, "Name")
                        // Values are trimmed and capped at 512 characters, and empty ones are
                        // dropped entirely. Names are capped at 80 characters, and a repeated name
                        // keeps the last value.
                        val value = reader.elementText.trim().take(MAX_EVENT_VALUE_CHARS)
                        if (value.isNotEmpty()) {
                            values.add(value)
                            if (!name.isNullOrBlank()) {
                                named[name.take(80)] = value
                            }
                        }
                    }
                }
            }
        } finally {
            reader.close()
        }
        return WindowsSystemEventRecord(
            eventId ?: return null,
            provider,
            timestamp ?: return null,
            recordId,
            named,
            values,
        )
    }

    /**
     * Event 1001 counts only from a WER-SystemErrorReporting provider. Event 41 counts only with a
     * bugcheck code other than zero.
     */
    private fun isConfirmedBugcheck(event: WindowsSystemEventRecord): Boolean =
        (event.eventId == 1001 && event.provider.contains("WER-SystemErrorReporting", ignoreCase = true)) ||
            (event.eventId == 41 && bugcheckCode(event) != null && bugcheckCode(event) != "0x00000000")

    /**
     * A decimal named code such as "209" becomes "0x000000D1". Otherwise the first 0x-prefixed hex
     * found in the named code or in the values is used, so "0xd1" also gives "0x000000D1".
     */
    private fun bugcheckCode(event: WindowsSystemEventRecord): String? {
        val namedCode = event.namedData.entries
            .firstOrNull { it.key.equals("BugcheckCode", ignoreCase = true) }
            ?.value
        namedCode?.let { low ->
            low.trim().toLongOrNull()?.let { return "0x%08X".format(Locale.ROOT, it) }
        }
        return (listOfNotNull(namedCode) + event.values)
            .firstNotNullOfOrNull { value ->
                BUGCHECK_HEX.find(value)?.groupValues?.getOrNull(1)?.toULongOrNull(16)
                    ?.let { "0x%08X".format(Locale.ROOT, it.toLong()) }
            }
    }

    /**
     * Named BugcheckParameter1 to 4 are tried first, and missing ones are skipped, which shortens
     * the list. Failing that, the first parenthesised group is used, e.g. "(0x1, 0xff)" gives
     * ["0x1", "0xFF"].
     */
    private fun bugcheckParameters(event: WindowsSystemEventRecord): List<String> {
        val named = (1..4).mapNotNull { index ->
            event.namedData.entries
                .firstOrNull { it.key.equals("BugcheckParameter$index", ignoreCase = true) }
                ?.value
                ?.let(::normalizedHex)
        }
        if (named.isNotEmpty()) return named
        return event.values.firstNotNullOfOrNull { value ->
            BUGCHECK_PARAMETERS.find(value)?.groupValues?.get(1)
                ?.split(',')
                ?.mapNotNull { normalizedHex(it.trim()) }
        }.orEmpty()
    }

    /**
     * Leading zeros are dropped and letters uppercased: "0x00ff" becomes "0xFF".
     */
    private fun normalizedHex(value: String): String? = BUGCHECK_HEX.find(value)
        ?.groupValues
        ?.getOrNull(1)
        ?.toULongOrNull(16)
        ?.let { "0x%X".format(Locale.ROOT, it.toLong()) }

    /**
     * Keeps only the file name, e.g. "C:\Windows\MEMORY.DMP" gives "MEMORY.DMP". The match stops
     * at whitespace, commas and semicolons.
     */
    private fun dumpFileName(value: String): String? = DUMP_FILE.find(value)
        ?.value
        ?.substringAfterLast('\\')
        ?.substringAfterLast('/')
        ?.take(160)

    private fun isWindows(): Boolean =
        System.getProperty("os.name", "").lowercase().contains("windows")

    private const val MAX_EVENTS = 32
    private const val MAX_EVENT_VALUE_CHARS = 512
    /**
     * Two minutes are added to each side of the process lifetime.
     */
    private const val CORRELATION_SLOP_MS = 2L * 60L * 1_000L
    /**
     * At most 16 hex digits are captured, so the value always fits the ULong parse.
     */
    private val BUGCHECK_HEX = Regex("(?i)0x([0-9a-f]{1,16})")
    private val BUGCHECK_PARAMETERS = Regex("(?i)\\((0x[0-9a-f]+(?:\\s*,\\s*0x[0-9a-f]+){0,3})\\)")
    private val GUID = Regex(
        "(?i)\\b[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\b",
    )
    private val DUMP_FILE = Regex("(?i)[^\\s,;]+\\.dmp")
}
