/*
 * Writes recognition and Windows log events as one-line JSON records to a single size-capped file
 * in the diagnostics directory, keeping the newest records. Recognition events first go to an
 * optional session reporter; only those that pass WindowsLogPolicy are then appended and handed to
 * the remote sink. All file work runs under one lock shared by every instance, and each append
 * first compacts the file so the new line fits under maxFileBytes. Construction deletes numbered
 * sibling files and compacts any existing file.
 */
package com.velvitix.windows.app.diagnostics

import com.velvitix.recognition.core.diagnostics.RecognitionDiagnosticsEvent
import com.velvitix.recognition.core.host.RecognitionDiagnosticsReporter
import com.google.gson.Gson
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

class WindowsDiagnosticsFileReporter(
    private val diagnosticsDir: Path,
    private val gson: Gson = Gson(),
    private val maxFileBytes: Long = DEFAULT_MAX_FILE_BYTES,
    private val remoteSink: (RecognitionDiagnosticsEvent) -> Unit = {},
) : RecognitionDiagnosticsReporter {

    init {
        // Caps below one byte or above Int.MAX_VALUE fail construction with
        // IllegalArgumentException.
        require(maxFileBytes in 1L..Int.MAX_VALUE.toLong())
    }

    private val activeFile = diagnosticsDir.resolve(LOG_FILE)

    @Volatile
    private var sessionReporter: RecognitionDiagnosticsReporter? = null

    // Must stay below activeFile, because initializers run in declaration order and compaction
    // reads that property.
    init {
        synchronized(FILE_LOCK) {
            removeLegacyArchives()
            compactIfNeeded(incomingBytes = 0)
        }
    }

    /**
     * Attaches a reporter that receives every recognition event before it is
     * filtered and written to the persistent file.
     */
    fun attachSessionReporter(reporter: RecognitionDiagnosticsReporter) {
        sessionReporter = reporter
    }

    override fun report(event: RecognitionDiagnosticsEvent) {
        // The session reporter sees every event, including ones the policy then drops.
        sessionReporter?.report(event)
        if (WindowsLogPolicy.shouldRecord(event.name, event.properties)) {
            append(event)
            // Sink failures are swallowed; if append throws, the sink is never called.
            runCatching { remoteSink(event) }
        }
    }

    fun report(event: WindowsLogEvent) = append(event)

    fun close() = Unit

    private fun append(event: Any) {
        val line = gson.toJson(event) + System.lineSeparator()
        val bytes = line.toByteArray(Charsets.UTF_8)
        // A record bigger than the whole cap can never fit, so it is dropped.
        if (bytes.size > maxFileBytes) return
        synchronized(FILE_LOCK) {
            Files.createDirectories(diagnosticsDir)
            // Compacting and writing under the same lock keeps concurrent appends from
            // interleaving lines or overshooting the cap.
            compactIfNeeded(bytes.size)
            Files.write(
                activeFile,
                bytes,
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND,
            )
        }
    }

    private fun removeLegacyArchives() {
        if (!Files.exists(diagnosticsDir)) return
        Files.list(diagnosticsDir).use { paths ->
            paths.filter { ARCHIVE_PATTERN.matches(it.fileName.toString()) }
                .forEach { Files.deleteIfExists(it) }
        }
    }

    /** Drops the oldest complete records when the incoming write would exceed the cap. */
    private fun compactIfNeeded(incomingBytes: Int) {
        if (!Files.exists(activeFile)) return
        val currentSize = Files.size(activeFile)
        if (currentSize + incomingBytes <= maxFileBytes) return
        // Example: cap 100, file 90, incoming 20 gives 110 > 100, so keep at most 80 bytes and
        // start reading at offset 10.
        val keepTarget = (maxFileBytes - incomingBytes).coerceAtLeast(0L)
        val temporary = activeFile.resolveSibling("$LOG_FILE.tmp")
        RandomAccessFile(activeFile.toFile(), "r").use { source ->
            val offset = (currentSize - keepTarget).coerceAtLeast(0L)
            source.seek(offset)
            if (offset > 0L) {
                // Starting mid-file usually lands inside a record, so skip past the next newline
                // to keep only whole lines.
                while (source.filePointer < currentSize && source.read() != '\n'.code) Unit
            }
            Files.newByteChannel(
                temporary,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE,
            ).use { destination ->
                var position = source.filePointer
                while (position < currentSize) {
                    val transferred = source.channel.transferTo(
                        position,
                        currentSize - position,
                        destination,
                    )
                    // Stops if no bytes move, so a stalled transfer cannot loop forever.
                    if (transferred <= 0L) break
                    position += transferred
                }
            }
        }
        Files.move(temporary, activeFile, StandardCopyOption.REPLACE_EXISTING)
    }

    companion object {
        private const val LOG_FILE = "events.jsonl"
        /**
         * Regex.matches needs the whole name to match, e.g. events.jsonl.3 but not
         * events.jsonl.tmp.
         */
        private val ARCHIVE_PATTERN = Regex("events\\.jsonl\\.(\\d+)")
        private val FILE_LOCK = Any()

        /** 8 MiB cap for a single active JSONL file. */
        const val DEFAULT_MAX_FILE_BYTES = 8L * 1024 * 1024
    }
}
