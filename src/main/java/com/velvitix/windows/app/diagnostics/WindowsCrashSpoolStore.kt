/*
 * Keeps a folder of crash reports under root, where each report is a "crash-" directory holding
 * report.json, optional evidence files and, once ready, complete.marker. A running process
 * registers an active marker with beginProcess and refreshes it with updateActiveMarker. On the
 * next start, recoverAtStartup turns several leftovers into complete reports: markers of dead
 * processes, native dump files, abandoned desktop crash databases, HotSpot error logs and
 * half-finished reports. pendingReports lists complete reports by name, and buildBundle and
 * deleteReport then act on one of them. prepareForUpload attaches a tail of the diagnostics event
 * log to each pending report and keeps only the newest twenty.
 */
package com.velvitix.windows.app.diagnostics

import com.velvitix.windows.app.isStartupDiagnosticDump
import com.velvitix.windows.app.retainStartupDump
import com.velvitix.windows.app.settings.WindowsBuildEnvironment
import com.google.gson.Gson
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.Comparator
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.moveTo

/**
 * The clock, liveness check and evidence collectors are parameters so recovery can run with
 * substitutes. The default liveness check treats a pid with no process handle as dead, and
 * diagnosticsDir defaults to a diagnostics folder beside root.
 */
class WindowsCrashSpoolStore(
    val root: Path,
    private val diagnosticsDir: Path = root.parent.resolve("diagnostics"),
    private val clockMs: () -> Long = { System.currentTimeMillis() },
    private val isProcessAlive: (Long) -> Boolean = { processId ->
        ProcessHandle.of(processId).map(ProcessHandle::isAlive).orElse(false)
    },
    private val systemCrashEvidenceCollector: (
        crashStartedAtMs: Long,
        detectedAtMs: Long,
    ) -> Map<String, Any?>? = { startedAt, detectedAt ->
        WindowsSystemCrashEvidenceCollector.collect(startedAt, detectedAt)
    },
    private val applicationCrashEvidenceCollector: (
        processId: Long,
        crashStartedAtMs: Long,
        detectedAtMs: Long,
    ) -> Map<String, Any?>? = { processId, startedAt, detectedAt ->
        WindowsApplicationCrashEvidenceCollector.collect(processId, startedAt, detectedAt)
    },
    private val gson: Gson = Gson(),
) {
    // Every file ending in .dmp or .envelope at any depth below this directory is imported by
    // recoverNativeCrashArtifacts, each into its own report.
    val nativeDatabaseDirectory: Path = root.resolve(NATIVE_DATABASE_DIRECTORY)

    // One database directory per desktop session, named by its UUID. recoverDesktopCrashDumps
    // accepts only directories whose name is the canonical form of such an id.
    fun desktopCrashDatabase(id: UUID): Path {
        return root.resolve("desktop-native").resolve(id.toString())
    }

    @Throws(IOException::class)
    fun recoverAtStartup() {
        // Imports run before recoverIncompleteReports so it can complete reports they left without
        // a marker. prepareForUpload runs last so the tail and pruning see every recovered report.
        // An exception from any step stops the remaining steps.
        root.createDirectories()
        recoverNativeCrashArtifacts()
        recoverDesktopCrashDumps()
        recoverOrphanedMarkers()
        recoverHotSpotLogs()
        recoverIncompleteReports()
        prepareForUpload()
    }

    fun prepareForUpload() {
        // Tails are attached before pruning, so reports about to be deleted also receive one.
        attachDiagnosticTail()
        pruneOldReports()
    }

    fun beginProcess(processId: Long): Path {
        root.createDirectories()
        // The name has the form active-<pid>-<first 8 chars of a UUID>.json, for example
        // active-4312-1a2b3c4d.json. It matches ACTIVE_MARKER because a UUID string starts with
        // eight lowercase hex digits.
        val marker = root.resolve(
            "active-$processId-${UUID.randomUUID().toString().take(8)}.json",
        )
        // Holds a baseReport of kind process_active, whose timestampMs is later read back as the
        // crash start time.
        marker.writeJson(
            baseReport(
                reportId = marker.fileName.toString().removeSuffix(".json"),
                kind = "process_active",
                processId = processId,
            ),
        )
        return marker
    }

    // Synchronized so two updates through the same store cannot interleave their read-modify-write
    // of the marker.
    @Synchronized
    fun updateActiveMarker(activeMarker: Path, runtimeState: Map<String, Any?>) {
        // Paths outside root and markers already moved away by recovery are ignored, so no marker
        // is recreated.
        if (activeMarker.parent != root || !activeMarker.isRegularFile()) return
        val current = Files.newBufferedReader(activeMarker, StandardCharsets.UTF_8).use { reader ->
            @Suppress("UNCHECKED_CAST")
            (gson.fromJson(reader, Map::class.java) as? Map<String, Any?>).orEmpty()
        }
        // Only the runtimeState key is replaced on each update, and the other keys, including the
        // original timestampMs, are kept.
        activeMarker.writeJson(current + ("runtimeState" to runtimeState))
    }

    fun recoverOrphanedMarkers(): List<Path> {
        if (!root.isDirectory()) return emptyList()
        val recovered = mutableListOf<Path>()
        // System-wide evidence is collected at most once per recovery pass.
        var systemEvidenceAttempted = false
        Files.list(root).use { entries ->
            entries
                .filter(Files::isRegularFile)
                .filter { ACTIVE_MARKER.matches(it.fileName.toString()) }
                .sorted(compareByDescending<Path> { it.toFile().lastModified() })
                .forEach { marker ->
                    val match = ACTIVE_MARKER.matchEntire(marker.fileName.toString()) ?: return@forEach
                    // A pid too large for Long yields null and the marker is skipped.
                    val processId = match.groupValues[1].toLongOrNull() ?: return@forEach
                    // Markers of processes still running are left in place for a later pass.
                    if (isProcessAlive(processId)) return@forEach
                    val report = createReport(
                        kind = "unexpected_process_exit",
                        processId = processId,
                    )
                    // Gson reads JSON numbers in an untyped map as Double, hence the
                    // double-then-long conversion, for example "1234.0" to 1234. A missing or
                    // unreadable value falls back to the marker file's modification time.
                    val crashStartedAtMs = runCatching {
                        @Suppress("UNCHECKED_CAST")
                        val markerData = gson.fromJson(Files.readString(marker), Map::class.java) as Map<Any?, Any?>
                        markerData["timestampMs"]?.toString()?.toDoubleOrNull()?.toLong()
                    }.getOrNull() ?: Files.getLastModifiedTime(marker).toMillis()
                    val crashDetectedAtMs = clockMs()
                    // A collector that throws or returns null simply produces no evidence file.
                    if (!systemEvidenceAttempted) {
                        systemEvidenceAttempted = true
                        runCatching {
                            systemCrashEvidenceCollector(
                                crashStartedAtMs,
                                crashDetectedAtMs,
                            )
                        }.getOrNull()?.let { evidence ->
                            report.resolve(SYSTEM_CRASH_FILE).writeJson(evidence)
                        }
                    }
                    runCatching {
                        applicationCrashEvidenceCollector(
                            processId,
                            crashStartedAtMs,
                            crashDetectedAtMs,
                        )
                    }.getOrNull()?.let { evidence ->
                        report.resolve(APPLICATION_CRASH_FILE).writeJson(evidence)
                    }
                    // The exit evidence name is the marker name plus .exit.json, for example
                    // active-4312-1a2b3c4d.json.exit.json. Because of the extra suffix,
                    // ACTIVE_MARKER.matches never treats it as a marker.
                    val normalExit = marker.resolveSibling(
                        marker.fileName.toString() + EXIT_EVIDENCE_SUFFIX,
                    )
                    if (normalExit.isRegularFile()) {
                        normalExit.moveTo(
                            report.resolve(PROCESS_EXIT_FILE),
                            StandardCopyOption.REPLACE_EXISTING,
                        )
                    }
                    // Moving the marker out of root is what stops the same dead process from being
                    // reported again on the next pass.
                    marker.moveTo(report.resolve("process.json"), StandardCopyOption.REPLACE_EXISTING)
                    markComplete(report)
                    recovered.add(report)
                }
        }
        return recovered
    }

    fun recoverNativeCrashArtifacts(): List<Path> {
        if (!nativeDatabaseDirectory.isDirectory()) return emptyList()
        val recovered = mutableListOf<Path>()
        // The walk is collected into a list before any file moves, so nothing is moved while the
        // walk stream is still open.
        Files.walk(nativeDatabaseDirectory).use { walk ->
            walk
                .filter(Files::isRegularFile)
                .filter(::isNativeCrashArtifact)
                .toList()
        }.forEach { source ->
            val report = createReport(
                kind = if (source.fileName.toString().endsWith(".dmp", true)) {
                    "native_minidump"
                } else {
                    "native_crash_envelope"
                },
                processId = null,
            )
            val target = report.resolve(source.fileName.toString())
            // Fall back to copy-and-delete when a direct move is not possible.
            val imported = runCatching {
                Files.move(source, target, StandardCopyOption.REPLACE_EXISTING)
            }.isSuccess || runCatching {
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
                Files.deleteIfExists(source)
            }.isSuccess
            // When both move and copy fail, the empty report is removed. Otherwise
            // recoverIncompleteReports would later complete it with only report.json.
            if (imported) {
                markComplete(report)
                recovered.add(report)
            } else {
                deleteReport(report)
            }
        }
        return recovered
    }

    fun recoverDesktopCrashDumps() {
        // Only the parent directory is used here, and any id gives the same parent.
        val desktopRoot = desktopCrashDatabase(UUID(0, 0)).parent
        if (!desktopRoot.isDirectory()) return
        Files.list(desktopRoot).use { sessions ->
            sessions
                .filter { it.isDirectory(LinkOption.NOFOLLOW_LINKS) }
                .forEach { database ->
                    val uuid = database.fileName.toString()
                    // A name that does not parse, or parses but differs from its canonical
                    // lowercase form (for example an uppercase UUID), is skipped.
                    if (runCatching { UUID.fromString(uuid).toString() }.getOrNull() != uuid) return@forEach
                    // Skip databases that may still be in use by a running session.
                    if (clockMs() - database.getLastModifiedTime().toMillis() < 60_000L) return@forEach
                    // A missing or non-numeric owner.pid gives null, and the database is then
                    // treated as abandoned without a liveness check.
                    val ownerPid = runCatching {
                        Files.readString(database.resolve("owner.pid")).toLongOrNull()
                    }.getOrNull()
                    if (ownerPid != null && isProcessAlive(ownerPid)) return@forEach
                    // Without a window-shown file, matching dumps are only handed to
                    // retainStartupDump and no report is created. Other artifacts are not
                    // imported, and the later deletion removes them.
                    val startupOnly = !database.resolve("window-shown").isRegularFile()
                    // Any failure skips the rest of this database, including its deletion, so it
                    // is retried on a later start.
                    runCatching {
                        // Depth 2 covers files directly in the database and one subdirectory down.
                        Files.walk(database, 2).use { entries ->
                            entries
                                .filter {
                                    Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) &&
                                        isNativeCrashArtifact(it)
                                }
                                .forEach { artifact ->
                                    if (startupOnly) {
                                        if (isStartupDiagnosticDump(artifact)) {
                                            retainStartupDump(
                                                artifact,
                                                diagnosticsDir.resolve("startup-dumps"),
                                            )
                                        }
                                    } else {
                                        // Here the kind depends on isStartupDiagnosticDump instead
                                        // of on the file extension.
                                        val report = createReport(
                                            kind = if (isStartupDiagnosticDump(artifact)) {
                                                "native_minidump"
                                            } else {
                                                "native_crash_envelope"
                                            },
                                            processId = ownerPid,
                                        )
                                        Files.move(artifact, report.resolve(artifact.fileName))
                                        markComplete(report)
                                    }
                                }
                        }
                        // Reverse path order deletes children before their parents, so every
                        // directory is already empty when it is deleted.
                        Files.walk(database).use { entries ->
                            entries
                                .sorted(Comparator.reverseOrder())
                                .forEach { entry -> Files.deleteIfExists(entry) }
                        }
                    }
                }
        }
    }

    private fun isNativeCrashArtifact(path: Path): Boolean {
        val name = path.fileName.toString()
        // The check ignores case, so CRASH.DMP also counts.
        return name.endsWith(".dmp", ignoreCase = true) ||
            name.endsWith(".envelope", ignoreCase = true)
    }

    fun recordUnhandledException(
        thread: Thread,
        error: Throwable,
        activeMarker: Path?,
    ): Path {
        // The report is created and completed in the calling thread, with the exception message
        // passed through the log sanitizer first.
        val report = createReport(
            kind = "jvm_uncaught_exception",
            processId = ProcessHandle.current().pid(),
            threadName = thread.name,
            exceptionType = error.javaClass.name,
            exceptionMessage = WindowsLogFieldPolicy.sanitizeThrowableMessage(error.message),
        )
        // The marker is copied, not moved, so it stays in root. If the process then dies,
        // recoverOrphanedMarkers also reports it as an unexpected exit.
        activeMarker?.takeIf { it.exists() }?.let {
            runCatching { Files.copy(it, report.resolve("process.json"), StandardCopyOption.REPLACE_EXISTING) }
        }
        // The trace is cut to 400 lines before sanitizing, and lines the sanitizer maps to null
        // are dropped.
        val stackTrace = error.stackTraceToString()
            .lineSequence()
            .take(MAX_STACK_TRACE_LINES)
            .mapNotNull(WindowsLogFieldPolicy::sanitizeStackLine)
            .joinToString(System.lineSeparator())
        // CREATE_NEW cannot collide because createReport has just made the directory.
        Files.writeString(
            report.resolve("stacktrace.txt"),
            stackTrace,
            StandardCharsets.UTF_8,
            StandardOpenOption.CREATE_NEW,
        )
        markComplete(report)
        return report
    }

    // Only directories with a complete marker are listed. Sorting by name follows creation time as
    // long as the millisecond part of the ids has the same digit count.
    fun pendingReports(): List<Path> {
        if (!root.isDirectory()) return emptyList()
        Files.list(root).use { entries ->
            return entries
                .filter(Files::isDirectory)
                .filter { it.fileName.toString().startsWith(REPORT_PREFIX) }
                .filter { it.resolve(COMPLETE_FILE).isRegularFile() }
                .sorted(compareBy<Path> { it.fileName.toString() })
                .toList()
        }
    }

    fun buildBundle(report: Path): Path {
        // The argument must be a report directly under root.
        require(report.parent == root && report.isDirectory())
        // The bundle is written beside the report as <report>.zip.tmp. pendingReports never lists
        // it because it is not a directory, and nothing in this class deletes it.
        val bundle = root.resolve("${report.fileName}.zip.tmp")
        // Entries are added in sorted path order, with root-relative names using forward slashes,
        // for example sub\x.txt becomes sub/x.txt.
        ZipOutputStream(Files.newOutputStream(bundle)).use { zip ->
            Files.walk(report).use { walk ->
                walk
                    .filter(Files::isRegularFile)
                    .sorted()
                    .forEach { file ->
                        zip.putNextEntry(
                            ZipEntry(report.relativize(file).toString().replace('\\', '/')),
                        )
                        Files.copy(file, zip)
                        zip.closeEntry()
                    }
            }
        }
        return bundle
    }

    fun deleteReport(report: Path) {
        // Recursive deletion is limited to direct children of root whose name starts with crash-.
        require(report.parent == root && report.fileName.toString().startsWith(REPORT_PREFIX))
        Files.walk(report).use { walk ->
            walk
                .sorted(Comparator.reverseOrder())
                .forEach { entry -> Files.deleteIfExists(entry) }
        }
    }

    private fun recoverHotSpotLogs() {
        // Only the top level of the working and temp directories is scanned, and distinct prevents
        // scanning the same folder twice.
        listOfNotNull(
            System.getProperty("user.dir")?.let(Path::of),
            System.getProperty("java.io.tmpdir")?.let(Path::of),
        )
            .distinct()
            .filter(Path::isDirectory)
            .forEach { directory ->
                Files.list(directory).use { entries ->
                    entries
                        .filter(Files::isRegularFile)
                        .filter { HOTSPOT_LOG.matches(it.fileName.toString()) }
                        .filter(::isCurrentApplicationHotSpotLog)
                        .forEach { source ->
                            val match = HOTSPOT_LOG.matchEntire(source.fileName.toString())
                            // The pid comes from the log file name and is null if it does not fit
                            // in a Long.
                            val pid = match?.groupValues?.get(1)?.toLongOrNull()
                            val report = createReport(kind = "hotspot_fatal_error", processId = pid)
                            val target = report.resolve(source.fileName.toString())
                            // Tries a move first and falls back to copy then delete.
                            runCatching {
                                Files.move(source, target, StandardCopyOption.REPLACE_EXISTING)
                            }.recoverCatching {
                                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
                                Files.deleteIfExists(source)
                            }
                            markComplete(report)
                        }
                }
            }
    }

    // Looks at the first 500 lines for the package name, a second fixed string or the build
    // display name. A read error, such as malformed UTF-8, yields false and the log is left alone.
    private fun isCurrentApplicationHotSpotLog(file: Path): Boolean = runCatching {
        Files.newBufferedReader(file, StandardCharsets.UTF_8).useLines { lines ->
            lines
                .take(MAX_HOTSPOT_SCAN_LINES)
                .any { line ->
                    line.contains("com.velvitix.windows.app") ||
                        line.contains("PokerCopilotWindows") ||
                        line.contains(WindowsBuildEnvironment.displayName)
                }
        }
    }.getOrDefault(false)

    private fun attachDiagnosticTail() {
        val events = diagnosticsDir.resolve("events.jsonl")
        if (!events.isRegularFile()) return
        pendingReports().forEach { report ->
            val target = report.resolve("events-tail.jsonl")
            // Reports that already have a tail keep it, so repeated calls don't overwrite earlier
            // tails. Copy failures are ignored per report.
            if (!target.exists()) {
                runCatching { copyTail(events, target, MAX_DIAGNOSTIC_TAIL_BYTES) }
            }
        }
    }

    // Reports that have report.json but lack the marker are completed as they are. Directories
    // without report.json are left alone and are never listed by pendingReports.
    private fun recoverIncompleteReports() {
        if (!root.isDirectory()) return
        Files.list(root).use { entries ->
            entries
                .filter(Files::isDirectory)
                .filter { it.fileName.toString().startsWith(REPORT_PREFIX) }
                .filter { it.resolve(REPORT_FILE).isRegularFile() }
                .filter { !it.resolve(COMPLETE_FILE).exists() }
                .forEach(::markComplete)
        }
    }

    private fun createReport(
        kind: String,
        processId: Long?,
        threadName: String? = null,
        exceptionType: String? = null,
        exceptionMessage: String? = null,
    ): Path {
        root.createDirectories()
        // The id has the form crash-<ms>-<8 hex>, for example crash-5000-1a2b3c4d. createDirectory
        // throws if it already exists, and the random suffix makes that unlikely within one
        // millisecond.
        val reportId = "crash-${clockMs()}-${UUID.randomUUID().toString().take(8)}"
        val report = root.resolve(reportId)
        Files.createDirectory(report)
        // report.json is written before any evidence, and callers add complete.marker last.
        report.resolve(REPORT_FILE).writeJson(
            baseReport(
                reportId = reportId,
                kind = kind,
                processId = processId,
                threadName = threadName,
                exceptionType = exceptionType,
                exceptionMessage = exceptionMessage,
            ),
        )
        return report
    }

    // linkedMapOf keeps the key order in the JSON, and with Gson's default settings null entries
    // are omitted. timestampMs comes from its own clock call, separate from the one used for the
    // report id.
    private fun baseReport(
        reportId: String,
        kind: String,
        processId: Long?,
        threadName: String? = null,
        exceptionType: String? = null,
        exceptionMessage: String? = null,
    ): Map<String, Any?> = linkedMapOf(
        "schemaVersion" to 1,
        "reportId" to reportId,
        "kind" to kind,
        "timestampMs" to clockMs(),
        "processId" to processId,
        "threadName" to threadName,
        "exceptionType" to exceptionType,
        "exceptionMessage" to exceptionMessage,
        "appVersion" to WindowsBuildEnvironment.versionName,
        "appVersionCode" to WindowsBuildEnvironment.versionCode,
        "buildType" to WindowsBuildEnvironment.buildType,
        "environment" to WindowsBuildEnvironment.environment,
        "channel" to WindowsBuildEnvironment.channel,
        "osName" to System.getProperty("os.name"),
        "osVersion" to System.getProperty("os.version"),
        "osArch" to System.getProperty("os.arch"),
        "javaVersion" to System.getProperty("java.version"),
    )

    private fun Path.writeJson(value: Any?) {
        // Writes to <name>.tmp and then moves it over the target, so readers see either the old or
        // the new whole file where atomic moves are supported. For markers, the .tmp name does not
        // match ACTIVE_MARKER.
        val temporary = resolveSibling("${fileName}.tmp")
        Files.writeString(
            temporary,
            gson.toJson(value),
            StandardCharsets.UTF_8,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
        )
        // Prefer an atomic replace; fall back to a plain move where unsupported.
        runCatching {
            Files.move(
                temporary,
                this,
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        }.getOrElse {
            Files.move(temporary, this, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun markComplete(report: Path) {
        // Only the file's existence is checked elsewhere, and its content is never read.
        Files.writeString(
            report.resolve(COMPLETE_FILE),
            "complete",
            StandardCharsets.UTF_8,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
        )
    }

    private fun pruneOldReports() {
        // pendingReports is oldest first, so dropLast keeps the newest 20, for example 25 reports
        // lose the first 5. Incomplete reports are neither counted nor pruned.
        pendingReports().dropLast(MAX_RETAINED_REPORTS).forEach(::deleteReport)
    }

    private fun copyTail(source: Path, target: Path, maxBytes: Int) {
        RandomAccessFile(source.toFile(), "r").use { file ->
            val length = file.length()
            // Example: a 204800-byte log with a 131072-byte limit starts at 73728, while a file
            // shorter than the limit is copied from byte 0.
            val start = (length - maxBytes).coerceAtLeast(0)
            file.seek(start)
            // Skip the partial line at the cut point.
            if (start > 0) file.readLine()
            // The size is whatever remains after the skipped partial line, never more than
            // maxBytes.
            val bytes = ByteArray(
                (length - file.filePointer).coerceAtMost(maxBytes.toLong()).toInt(),
            )
            file.readFully(bytes)
            // CREATE_NEW fails if the target exists, and attachDiagnosticTail checks for it first.
            Files.write(target, bytes, StandardOpenOption.CREATE_NEW)
        }
    }

    companion object {
        private const val REPORT_PREFIX = "crash-"
        private const val REPORT_FILE = "report.json"
        private const val COMPLETE_FILE = "complete.marker"
        private const val SYSTEM_CRASH_FILE = "system-crash.json"
        private const val APPLICATION_CRASH_FILE = "application-crash.json"
        private const val PROCESS_EXIT_FILE = "process-exit.json"
        private const val EXIT_EVIDENCE_SUFFIX = ".exit.json"
        private const val NATIVE_DATABASE_DIRECTORY = "native-db"
        private const val MAX_RETAINED_REPORTS = 20
        private const val MAX_STACK_TRACE_LINES = 400
        private const val MAX_HOTSPOT_SCAN_LINES = 500
        private const val MAX_DIAGNOSTIC_TAIL_BYTES = 128 * 1024
        /**
         * Requires exactly eight lowercase hex digits after the pid, matching the UUID prefix
         * written by beginProcess.
         */
        private val ACTIVE_MARKER = Regex("""active-(\d+)-[a-f0-9]{8}\.json""")
        /**
         * The pid is captured from the HotSpot error log name, hs_err_pid<pid>.log.
         */
        private val HOTSPOT_LOG = Regex("""hs_err_pid(\d+)\.log""")
    }
}
