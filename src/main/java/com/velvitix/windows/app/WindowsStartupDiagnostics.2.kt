package com.velvitix.windows.app

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

private val startupIdPattern = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

internal fun renderThreadDump(
    probeId: String,
    traces: Map<Thread, Array<StackTraceElement>>
): String = buildString {
    appendLine("probe_id=$probeId timestamp=${LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)}")
    // Threads are sorted by name so dumps from separate runs line up.
    traces.entries.sortedBy { it.key.name }.forEach { (thread, stack) ->
        appendLine()
        // Double quotes in the name become single quotes, so the quoted name stays delimited.
        appendLine("\"${thread.name.replace("\"", "'")}\" id=${thread.id} state=${thread.state} daemon=${thread.isDaemon}")
        stack.forEach { appendLine("    at $it") }
    }
}

internal fun writeStartupFailure(directory: Path, event: String, error: Throwable) {
    Files.createDirectories(directory)
    val report = buildString {
        appendLine("timestamp=${LocalDateTime.now()} pid=${ProcessHandle.current().pid()}")
        // At most five causes with 64 frames each keep the report bounded, even if the cause chain
        // loops.
        generateSequence(error) { it.cause }.take(5).forEachIndexed { index, cause ->
            if (index > 0) append("Caused by: ")
            appendLine(cause::class.java.name)
            cause.stackTrace.take(64).forEach { appendLine("    at $it") }
        }
    }
    // A report already written for the same event is overwritten.
    Files.writeString(directory.resolve("$event.log"), report, StandardCharsets.UTF_8)
}
