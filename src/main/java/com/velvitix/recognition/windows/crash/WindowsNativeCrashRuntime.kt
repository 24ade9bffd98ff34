/*
 * Copies bundled native crash binaries from classpath resources into a runtime subdirectory on
 * Windows, loads the JNI library and passes the handler path and database directory to native
 * initialization. initialize must run first: it records the optional exit watchdog path that
 * startExitWatchdog needs. close releases native state only after a successful native
 * initialization. The initialized and loaded flags are shared by these calls. summarizeMinidump
 * extracts the same helper itself and runs it with a summarize flag, returning its first output
 * lines.
 */
package com.velvitix.recognition.windows.crash

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object WindowsNativeCrashRuntime {
    private const val RESOURCE_ROOT = "/windows/x64/crash"
    private const val HANDLER = "crashpad_handler.exe"
    private const val WER_MODULE = "crashpad_wer.dll"
    private const val EXIT_WATCHDOG = "windows_exit_watchdog.exe"
    private const val JNI_LIBRARY = "windows_crash_jni.dll"
    /**
     * Names the subdirectory under runtimeRoot, so files extracted under one value are never
     * reused under another.
     */
    private const val RUNTIME_VERSION = "sentry-native-0.16.1-startup1"

    /**
     * initialized allows one initialization attempt at a time, while loaded is true only after
     * nativeInitialize returned true.
     */
    private val initialized = AtomicBoolean(false)
    private val loaded = AtomicBoolean(false)
    /**
     * Volatile because initialize writes it and startExitWatchdog may read it from another thread;
     * null means no watchdog is available.
     */
    @Volatile
    private var exitWatchdog: Path? = null

    fun initialize(
        databaseDirectory: Path,
        runtimeRoot: Path,
        release: String,
        environment: String,
    ): Boolean {
        if (!isWindows()) return loaded.get()
        // Later or concurrent callers get the current loaded value, which is still false while the
        // first call is running.
        if (!initialized.compareAndSet(false, true)) return loaded.get()
        return try {
            Files.createDirectories(databaseDirectory)
            val runtimeDirectory = runtimeRoot.resolve(RUNTIME_VERSION)
            Files.createDirectories(runtimeDirectory)
            // Its path is never passed on; it is only placed beside the handler.
            extract(WER_MODULE, runtimeDirectory)
            val handler = extract(HANDLER, runtimeDirectory)
            // The exit watchdog is optional; a failed extraction only disables it.
            exitWatchdog = runCatching {
                extract(EXIT_WATCHDOG, runtimeDirectory)
            }.getOrNull()
            val jni = extract(JNI_LIBRARY, runtimeDirectory)
            System.load(jni.toAbsolutePath().normalize().toString())
            val initialized = nativeInitialize(
                databaseDirectory.toAbsolutePath().normalize().toString(),
                handler.toAbsolutePath().normalize().toString(),
                release,
                environment,
            )
            // A false native result leaves initialized set, so later calls return false without
            // retrying.
            loaded.set(initialized)
            initialized
        } catch (_: Throwable) {
            // Here the name means the field, not the local; resetting it lets a later call retry
            // after an exception.
            initialized.set(false)
            false
        }
    }

    fun startExitWatchdog(processId: Long, activeMarker: Path): Boolean {
        if (!isWindows() || processId <= 0L) return false
        val executable = exitWatchdog ?: return false
        // For a marker named run.active, evidence becomes run.active.exit.json in the same folder.
        val evidence = activeMarker.resolveSibling("${activeMarker.fileName}.exit.json")
        // True only means the process started; it is neither awaited nor observed.
        return runCatching {
            ProcessBuilder(
                executable.toAbsolutePath().normalize().toString(),
                processId.toString(),
                activeMarker.toAbsolutePath().normalize().toString(),
                evidence.toAbsolutePath().normalize().toString(),
            )
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
        }.isSuccess
    }

    fun close() {
        // Resetting the flag lets initialize run again after close.
        if (!initialized.compareAndSet(true, false)) return
        if (loaded.compareAndSet(true, false)) {
            runCatching { nativeClose() }
        }
    }

    fun summarizeMinidump(runtimeRoot: Path, dump: Path): List<String>? = runCatching {
        val runtimeDirectory = runtimeRoot.resolve(RUNTIME_VERSION)
        Files.createDirectories(runtimeDirectory)
        val helper = extract(EXIT_WATCHDOG, runtimeDirectory)
        val builder = ProcessBuilder(
            helper.toString(),
            "--summarize-minidump",
            dump.toString(),
        )
        builder.environment().remove("_NT_SYMBOL_PATH")
        builder.environment().remove("_NT_ALT_SYMBOL_PATH")
        builder.environment().remove("_NT_EXECUTABLE_IMAGE_PATH")
        // The helper's stdout goes to this file, which the outer finally deletes.
        val output = Files.createTempFile(runtimeDirectory, "summary.", ".tmp")
        try {
            val process = builder.redirectError(ProcessBuilder.Redirect.DISCARD)
                .redirectOutput(output.toFile())
                .start()
            try {
                val completed = process.waitFor(3, TimeUnit.SECONDS)
                // A timeout returns null, and the inner finally then kills the helper.
                if (!completed || process.exitValue() != 0) return@runCatching null
                Files.newInputStream(output).use { input ->
                    String(input.readNBytes(4096), Charsets.UTF_8)
                        .lineSequence()
                        .toList()
                }
            } finally {
                if (process.isAlive) process.destroyForcibly()
            }
        } finally {
            runCatching { Files.deleteIfExists(output) }
        }
    }.getOrNull()

    private fun extract(name: String, runtimeDirectory: Path): Path {
        val target = runtimeDirectory.resolve(name)
        // Any existing non-empty file is reused without checking its content.
        if (Files.isRegularFile(target) && Files.size(target) > 0L) return target
        val resource = "$RESOURCE_ROOT/$name"
        val temporary = Files.createTempFile(runtimeDirectory, "$name.", ".tmp")
        try {
            WindowsNativeCrashRuntime::class.java.getResourceAsStream(resource).use { input ->
                require(input != null) { "Missing native crash resource: $resource" }
                Files.copy(input, temporary, StandardCopyOption.REPLACE_EXISTING)
            }
            try {
                // The atomic move ensures a reader never sees a half-written target.
                Files.move(
                    temporary,
                    target,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (_: Throwable) {
                // Fall back to a plain move unless another process already placed the file.
                if (!Files.isRegularFile(target)) {
                    Files.move(temporary, target)
                }
            }
        } finally {
            // After a successful move the temporary path no longer exists, so this does nothing.
            Files.deleteIfExists(temporary)
        }
        return target
    }

    private fun isWindows(): Boolean {
        // A missing property becomes an empty string, which is not treated as Windows.
        return System.getProperty("os.name", "")
            .lowercase(Locale.ROOT)
            .contains("windows")
    }

    private external fun nativeInitialize(
        databaseDirectory: String,
        handlerPath: String,
        release: String,
        environment: String,
    ): Boolean

    private external fun nativeClose()
}
