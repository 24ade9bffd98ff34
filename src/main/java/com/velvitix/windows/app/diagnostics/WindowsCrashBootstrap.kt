/*
 * Sets up crash capture once per process. It builds a spool store under the app's crashes
 * directory, recovers earlier spools, and starts the native crash runtime against either a
 * per-attempt desktop database or the store's native database. It then begins a process marker and
 * an exit watchdog, and chains a default uncaught-exception handler that records the first JVM
 * crash. closeCleanly undoes this and allows a later initialize. Runtime-state breadcrumbs share
 * one pending slot that a single daemon writer loop drains into the active marker.
 */
package com.velvitix.windows.app.diagnostics

import com.velvitix.recognition.windows.crash.WindowsNativeCrashRuntime
import com.velvitix.recognition.windows.frame.WindowsFrameMemoryMetrics
import com.velvitix.windows.app.settings.WindowsAppDirectories
import com.velvitix.windows.app.settings.WindowsBuildEnvironment
import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Process-wide Windows crash capture owner. Native crashes go through the
 * native crash runtime, and same-process JVM exceptions are spooled by Kotlin.
 */
object WindowsCrashBootstrap {
    /**
     * Compare-and-set makes initialize and closeCleanly one-shot transitions: of two racing
     * initialize calls only one proceeds, the other returns false.
     */
    private val initialized = AtomicBoolean(false)
    /**
     * Only the first uncaught exception is recorded; later ones just go to the previous handler
     * until closeCleanly resets this.
     */
    private val crashRecorded = AtomicBoolean(false)

    @Volatile
    private var marker: Path? = null

    @Volatile
    private var previousHandler: Thread.UncaughtExceptionHandler? = null

    @Volatile
    private var spoolStore: WindowsCrashSpoolStore? = null

    /**
     * Set only when initialize receives a desktop attempt; otherwise stays null and the
     * desktop-only steps are skipped.
     */
    private var activeDesktopDatabase: Path? = null

    /**
     * Holds just the newest update; a newer call overwrites an unwritten older one.
     */
    private val pendingRuntimeState = AtomicReference<RuntimeStateUpdate?>()
    /**
     * True while a writer thread owns the drain loop, so at most one loop runs at a time.
     */
    private val runtimeStateWriterActive = AtomicBoolean(false)

    fun initialize(desktopAttempt: UUID? = null): Boolean {
        // A repeat call while already initialized returns false without touching any state.
        if (!initialized.compareAndSet(false, true)) return false
        return try {
            val directories = WindowsAppDirectories.default()
            val store = WindowsCrashSpoolStore(
                root = crashRoot(directories),
                diagnosticsDir = directories.diagnostics,
                systemCrashEvidenceCollector = WindowsSystemCrashEvidenceCollector::collect,
                applicationCrashEvidenceCollector = WindowsApplicationCrashEvidenceCollector::collect,
            )
            store.recoverAtStartup()

            activeDesktopDatabase = desktopAttempt?.let(store::desktopCrashDatabase)
            activeDesktopDatabase?.let { database ->
                Files.createDirectories(database)
                // Records which process owns this attempt's database.
                Files.writeString(
                    database.resolve("owner.pid"),
                    ProcessHandle.current().pid().toString(),
                )
            }

            val nativeCrashInitialized = WindowsNativeCrashRuntime.initialize(
                databaseDirectory = activeDesktopDatabase ?: store.nativeDatabaseDirectory,
                runtimeRoot = directories.root.resolve("crash-runtime"),
                release = "${WindowsBuildEnvironment.displayName}@${WindowsBuildEnvironment.versionName}+${WindowsBuildEnvironment.versionCode}",
                environment = WindowsBuildEnvironment.environment,
            )

            spoolStore = store
            val processId = ProcessHandle.current().pid()
            val activeMarker = store.beginProcess(processId)
            marker = activeMarker
            // Both the runtime state and this watchdog need the marker, so it is created first.
            val exitWatchdogStarted = WindowsNativeCrashRuntime.startExitWatchdog(
                processId = processId,
                activeMarker = activeMarker,
            )
            updateRuntimeState(
                "crashpad_initialized",
                mapOf(
                    "crashpad_initialized" to nativeCrashInitialized,
                    "exit_watchdog_started" to exitWatchdogStarted,
                ),
            )

            previousHandler = Thread.getDefaultUncaughtExceptionHandler()
            // Installed only after every step above succeeded, keeping the catch block free of
            // handler restoration.
            Thread.setDefaultUncaughtExceptionHandler { thread, error ->
                if (crashRecorded.compareAndSet(false, true)) {
                    runCatching { store.recordUnhandledException(thread, error, marker) }
                }
                // Falls back to printing the stack trace when no earlier handler existed.
                previousHandler?.uncaughtException(thread, error) ?: error.printStackTrace(System.err)
            }
            // The result reports only native initialization; the JVM handler and marker are in
            // place even when this is false.
            nativeCrashInitialized
        } catch (error: Throwable) {
            marker?.let { runCatching { Files.deleteIfExists(it) } }
            marker = null
            spoolStore = null
            activeDesktopDatabase = null
            // The handler is installed last, after everything that can fail, so no failure gets
            // here with it replaced, and an earlier default handler is left as it is.
            previousHandler = null
            // Clearing the flag lets a later initialize retry from scratch.
            initialized.set(false)
            false
        }
    }

    fun markDesktopWindowShown() {
        val database = activeDesktopDatabase ?: return
        // Failures are ignored; the method is a no-op without a desktop database.
        runCatching { Files.writeString(database.resolve("window-shown"), "shown") }
    }

    fun closeCleanly() {
        // Returns at once if initialize never succeeded or close already ran.
        if (!initialized.compareAndSet(true, false)) return
        val activeMarker = marker
        val store = spoolStore
        marker = null
        spoolStore = null
        WindowsNativeCrashRuntime.close()
        activeDesktopDatabase?.let { database ->
            runCatching {
                // Reverse ordering puts db/a/f before db/a before db, so files go before the
                // directories holding them.
                Files.walk(database).use { paths ->
                    paths.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) }
                }
            }
        }
        activeDesktopDatabase = null
        // Deleted under the store's lock, so a runtime-state write already past its check can't
        // write the marker back.
        runCatching { activeMarker?.let { synchronized(store ?: it) { Files.deleteIfExists(it) } } }
        // Restores the handler that was the default before initialize, which may be null.
        runCatching { Thread.setDefaultUncaughtExceptionHandler(previousHandler) }
        previousHandler = null
        crashRecorded.set(false)
    }

    /**
     * Publishes only the newest runtime breadcrumb; it is written to the active
     * marker on a background daemon thread.
     */
    fun updateRuntimeState(stage: String, properties: Map<String, Any?> = emptyMap()) {
        pendingRuntimeState.set(RuntimeStateUpdate(stage, properties))
        startRuntimeStateWriterIfNeeded()
    }

    private fun startRuntimeStateWriterIfNeeded() {
        // If a writer is already active it will pick up the update just published.
        if (!runtimeStateWriterActive.compareAndSet(false, true)) return
        Thread({
            try {
                while (true) {
                    val update = pendingRuntimeState.getAndSet(null) ?: break
                    // Updates taken while no marker or store exists, such as before initialize or
                    // after close, are dropped.
                    val activeMarker = marker ?: continue
                    val store = spoolStore ?: continue
                    runCatching {
                        // In the merged map later entries win, so update properties override
                        // memory metrics and the stage and timestamp keys.
                        store.updateActiveMarker(
                            activeMarker = activeMarker,
                            runtimeState = linkedMapOf(
                                "stage" to update.stage,
                                "updatedAtMs" to System.currentTimeMillis(),
                            ) + WindowsFrameMemoryMetrics.snapshot() + update.properties,
                        )
                    }
                }
            } finally {
                runtimeStateWriterActive.set(false)
                // Covers an update published after the loop saw null but before the flag cleared,
                // which would otherwise sit unwritten.
                if (pendingRuntimeState.get() != null) startRuntimeStateWriterIfNeeded()
            }
        }, "windows-crash-runtime-state-writer").apply {
            // A daemon thread does not keep the JVM alive, so a pending breadcrumb can be lost at
            // exit.
            isDaemon = true
            start()
        }
    }

    /**
     * Defaults to the standard app directories; initialize passes the same instance it uses
     * elsewhere.
     */
    fun crashRoot(directories: WindowsAppDirectories = WindowsAppDirectories.default()): Path =
        directories.root.resolve("crashes")

    private data class RuntimeStateUpdate(
        val stage: String,
        val properties: Map<String, Any?>,
    )
}
