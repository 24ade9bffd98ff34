/*
 * Appends startup events as timestamped key=value lines to startup.log, or to an
 * installer-supplied log path. When desktopAttemptId is set, selected stages are also mirrored as
 * compact space-separated records in that attempt's state file. Failure reports keep up to five
 * causes per event, and probe thread dumps go next to the active log. The public vars are set by
 * callers and read inside the synchronized methods. File writes swallow their own errors through
 * runCatching.
 */
package com.velvitix.windows.app

import com.velvitix.windows.app.settings.WindowsAppDirectories
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

object WindowsStartupDiagnostics {
    private const val INSTALLER_LOG_ENVIRONMENT = "VELVITIX_INSTALLER_LAUNCH_LOG"
    private val timestampFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")
    /**
     * Set only when VELVITIX_STARTUP_ID is a lowercase hyphenated UUID; uppercase or malformed
     * values leave it null.
     */
    var launchId: UUID? = System.getenv("VELVITIX_STARTUP_ID")
        ?.takeIf(startupIdPattern::matches)
        ?.let(UUID::fromString)
    var directLaunchEvidence: Map<String, String> = emptyMap()
    var desktopAttemptId: UUID? = null

    /**
     * Notified of each recorded event after the log writes.
     */
    var directStartup: DirectWindowsStartup? = null

    fun desktopAttemptPath(id: UUID): Path =
        WindowsAppDirectories.default().diagnostics.resolve("desktop-attempt-$id.state")

    @Synchronized
    fun record(event: String, properties: Map<String, Any?> = emptyMap(), destination: Path? = null) {
        desktopAttemptId?.let { attempt ->
            if (event in desktopStartupStages) {
                // Picks one stage-specific property for the last column; for example,
                // startup_exception stores its exception_type, and a missing value becomes '-'.
                val evidence = when (event) {
                    "ui_toolkit_selected" -> properties["toolkit"]
                    "skiko_probe_process_exited" -> properties["exit_code"]
                    "startup_exception" -> properties["exception_type"]
                    "existing_instance_detected" -> properties["window_activated"]
                    else -> null
                }
                runCatching {
                    val path = desktopAttemptPath(attempt)
                    // APPEND without CREATE means a missing state file makes the write fail, and
                    // runCatching drops it, so the file must already exist.
                    Files.writeString(
                        path,
                        buildString {
                            append(event)
                            append(' ')
                            append(ProcessHandle.current().pid())
                            append(' ')
                            append(System.currentTimeMillis())
                            append(' ')
                            append(properties["actual_render_api"] ?: "-")
                            append(' ')
                            append(properties["crashpad_ready"] ?: "-")
                            append(' ')
                            append(evidence ?: "-")
                            append('\n')
                        },
                        StandardOpenOption.APPEND,
                    )
                }
            }
        }
        runCatching {
            val diagnostics = destination ?: diagnosticPath()
            diagnostics.parent?.let { Files.createDirectories(it) }
            val attempt = desktopAttemptId?.let { mapOf("desktop_attempt_id" to it) }.orEmpty()
            // On duplicate keys the later map wins, so a caller property named startup_id or
            // desktop_attempt_id replaces the built-in value.
            val fields = attempt + (launchId?.let { mapOf("startup_id" to it) } ?: emptyMap()) + properties
            val details = fields.entries.joinToString("") { (name, value) ->
                " $name=${sanitize(value)}"
            }
            val line = "${LocalDateTime.now().format(timestampFormatter)} " +
                "source=windows_app event=$event$details\r\n"
            Files.writeString(
                diagnostics,
                line,
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND,
            )
        }
        // Runs outside runCatching, so an exception from onStage reaches the caller.
        directStartup?.onStage(event)
    }

    @Synchronized
    fun recordFailure(event: String, error: Throwable) {
        // Only the hyphenated event name is echoed as the startup_exception stage; record shares
        // this monitor, which is reentrant.
        if (event == "startup-exception") {
            record(
                "startup_exception",
                mapOf("exception_type" to error::class.java.name),
            )
        }
        runCatching {
            writeStartupFailure(
                WindowsAppDirectories.default().diagnostics,
                event,
                error,
            )
        }
    }

    @Synchronized
    fun writeThreadDump(probeId: String): String? = runCatching {
        // Anything other than ASCII letters, digits and '-' becomes '_', and the result is cut to
        // 80 characters; e.g. "a/b c" becomes "a_b_c", so the name cannot leave the directory.
        val safeProbeId = probeId.replace(Regex("[^A-Za-z0-9-]"), "_").take(80)
        // Placed beside whichever log is active, including the installer path.
        val path = diagnosticPath().resolveSibling("skiko-probe-$safeProbeId-threads.txt")
        path.parent?.let { Files.createDirectories(it) }
        Files.writeString(
            path,
            renderThreadDump(probeId, Thread.getAllStackTraces()),
            StandardCharsets.UTF_8,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
        )
        // Returns only the file name, or null if any step failed.
        path.fileName.toString()
    }.getOrNull()

    private fun diagnosticPath(): Path {
        val installerLog = System.getenv(INSTALLER_LOG_ENVIRONMENT)?.takeIf(String::isNotBlank)
        // An unparsable path falls through to the default log.
        if (installerLog != null) runCatching { Path.of(installerLog) }.getOrNull()?.let { return it }
        return WindowsAppDirectories.default().diagnostics.resolve("startup.log")
    }

    /**
     * Runs of CR, LF or tab become one space and the text is capped at 240 characters before
     * quoting. Text containing whitespace is quoted with inner double quotes turned into single
     * quotes, e.g. a b"c becomes "a b'c", and null becomes empty.
     */
    private fun sanitize(value: Any?): String {
        val text = value?.toString().orEmpty()
            .replace(Regex("[\\r\\n\\t]+"), " ")
            .take(240)
        return if (text.any(Char::isWhitespace)) "\"${text.replace("\"", "'")}\"" else text
    }
}

/**
 * Used with matches, so the whole value must be lowercase hex UUID text.
 */
private val startupIdPattern = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

internal fun renderThreadDump(
    probeId: String,
    traces: Map<Thread, Array<StackTraceElement>>
): String = buildString {
    appendLine("probe_id=$probeId timestamp=${LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)}")
    // Threads are sorted by name, and each entry shows id, state, daemon flag and frames.
    traces.entries.sortedBy { it.key.name }.forEach { (thread, stack) ->
        appendLine()
        appendLine("\"${thread.name.replace("\"", "'")}\" id=${thread.id} state=${thread.state} daemon=${thread.isDaemon}")
        stack.forEach { appendLine("    at $it") }
    }
}

internal fun writeStartupFailure(directory: Path, event: String, error: Throwable) {
    Files.createDirectories(directory)
    val report = buildString {
        appendLine("timestamp=${LocalDateTime.now()} pid=${ProcessHandle.current().pid()}")
        // At most five throwables with 64 frames each; take(5) also bounds a looping cause chain.
        generateSequence(error) { it.cause }.take(5).forEachIndexed { index, cause ->
            if (index > 0) append("Caused by: ")
            appendLine(cause::class.java.name)
            cause.stackTrace.take(64).forEach { appendLine("    at $it") }
        }
    }
    // The default open options create or truncate, so each event name keeps only its latest
    // report.
    Files.writeString(directory.resolve("$event.log"), report, StandardCharsets.UTF_8)
}
