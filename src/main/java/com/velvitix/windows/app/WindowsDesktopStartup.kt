/*
 * Runs the packaged Windows desktop app under a supervisor: it finds the jpackage launcher, starts
 * it as a child process with an attempt id, and polls a per-attempt state file that the child
 * appends stage records to. Each poll parses that file into a DesktopStartupProgress and stops
 * once the child exits, shows a window with a known renderer or a first draw, or the timeout
 * passes. A first attempt that exits with one specific code at a late stage is retried once with
 * Skiko forced to software rendering. Failures, retry results and the final outcome are recorded
 * through WindowsStartupDiagnostics, and then the startup reporter is started.
 */
package com.velvitix.windows.app

import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets

private const val DESKTOP_ATTEMPT_ARGUMENT = "--internal-desktop-startup"
/**
 * Bounds the whole polling loop of one attempt; when it runs out, the result has a null exit code
 * and the child is left running.
 */
internal const val DESKTOP_STARTUP_TIMEOUT_SECONDS = 20L

internal const val STARTUP_REPORT_ARGUMENT: String = "--internal-startup-report"
internal const val DESKTOP_REPORT_STARTUP_ENV = "VELVITIX_STARTUP_ID"
internal const val DESKTOP_WINDOW_SHOWN = "compose_window_shown"
internal const val DESKTOP_WINDOW_CREATED = "compose_window_created"
internal const val DESKTOP_RENDERER_OBSERVED = "compose_renderer_observed"
internal const val DESKTOP_FIRST_DRAW = "compose_first_draw"
internal const val SWING_WINDOW_SHOWN = "swing_window_shown"
internal val skikoProbeExitStages: Set<String> = setOf(
    "skiko_probe_unavailable",
    "skiko_probe_process_start_failed",
    "skiko_probe_process_timeout",
    "skiko_probe_process_exited",
    "skiko_probe_process_interrupted",
)
/**
 * Only lines whose first field is in this set are parsed from the state file; any other stage name
 * drops the whole line.
 */
internal val desktopStartupStages: Set<String> = setOf(
    "process_started",
    "crash_bootstrap_ready",
    "single_instance_acquired",
    "ui_launch_started",
    "ui_toolkit_selected",
    "compose_settings_ready",
    "compose_controller_ready",
    DESKTOP_WINDOW_CREATED,
    DESKTOP_RENDERER_OBSERVED,
    DESKTOP_FIRST_DRAW,
    DESKTOP_WINDOW_SHOWN,
    SWING_WINDOW_SHOWN,
    "swing_bootstrap_started",
    "existing_instance_detected",
    "startup_exception",
    "window_ready",
) + skikoProbeExitStages

internal fun windowsDesktopAttemptId(args: Array<String>): UUID? {
    if (args.size != 2 || args[0] != DESKTOP_ATTEMPT_ARGUMENT) return null
    // The round trip rejects non-canonical forms that UUID.fromString still accepts, so an id
    // written with short groups or in upper case gives null.
    return runCatching { UUID.fromString(args[1]).takeIf { it.toString() == args[1] } }.getOrNull()
}

/**
 * A retry needs all three conditions: the exit code equals this exact value, no renderer was
 * explicitly requested, and the last recorded stage is at or after compose_controller_ready.
 */
internal fun shouldRetryWindowsDesktopStartup(
    exitCode: Int,
    stage: String,
    renderOverridden: Boolean,
): Boolean = exitCode == 0xC0000409.toInt() &&
    !renderOverridden &&
    stage in setOf(
        "compose_controller_ready",
        DESKTOP_WINDOW_CREATED,
        DESKTOP_RENDERER_OBSERVED,
        DESKTOP_FIRST_DRAW,
        "window_ready",
    )

internal fun packagedWindowsLauncher(): Path? = resolvePackagedWindowsLauncher()

/**
 * Outside Windows, or when jpackage.app-path is unset or blank, this gives null. The app-path is
 * preferred when it is a regular file; otherwise the current process command is used, but only if
 * it passes isPackagedLauncherBinary.
 */
internal fun resolvePackagedWindowsLauncher(
    osName: String? = System.getProperty("os.name"),
    jpackageAppPath: String? = System.getProperty("jpackage.app-path"),
    processCommand: () -> String? = { ProcessHandle.current().info().command().orElse(null) },
    isRegularFile: (Path) -> Boolean = Files::isRegularFile,
): Path? {
    if (osName?.startsWith("Windows", ignoreCase = true) != true) return null
    if (jpackageAppPath?.isNotBlank() == true) {
        return safeRegularFilePath(jpackageAppPath, isRegularFile)
            ?: runCatching { processCommand() }.getOrNull()?.takeIf(String::isNotBlank)
                ?.let { safeRegularFilePath(it, isRegularFile) }
                ?.takeIf { isPackagedLauncherBinary(it, isRegularFile) }
    }
    return null
}

private fun safeRegularFilePath(
    raw: String,
    isRegularFile: (Path) -> Boolean,
): Path? = runCatching { Path.of(raw) }.getOrNull()?.takeIf { path -> runCatching { isRegularFile(path) }.getOrDefault(false) }

private fun isPackagedLauncherBinary(
    candidate: Path,
    isRegularFile: (Path) -> Boolean,
): Boolean {
    // A candidate such as C:\App\Foo.exe is accepted only if C:\App\app\Foo.cfg is a regular file;
    // java.exe and javaw.exe are always rejected.
    val filename = candidate.fileName?.toString() ?: return false
    if (!filename.endsWith(".exe", ignoreCase = true)) return false
    if (filename.equals("java.exe", ignoreCase = true) || filename.equals("javaw.exe", ignoreCase = true)) return false
    val installDir = candidate.parent ?: return false
    val configuration = installDir.resolve("app").resolve(filename.substringBeforeLast('.') + ".cfg")
    return runCatching { isRegularFile(configuration) }.getOrDefault(false)
}

internal fun launchPackagedWindowsDesktop(): Int? {
    val version = System.getProperty("os.version").orEmpty()
    // Only the major version is compared: "10.0" passes, "6.3" gives 6 and returns null, and an
    // empty or unparsable version counts as 0.
    if ((version.substringBefore('.').toIntOrNull() ?: 0) < 10) return null
    val launcher = packagedWindowsLauncher() ?: return null
    // An existing launch id is reused so supervisor and child records share one startup id.
    val startupId = WindowsStartupDiagnostics.launchId ?: UUID.randomUUID()
    WindowsStartupDiagnostics.launchId = startupId
    WindowsStartupDiagnostics.record(
        "desktop_startup_supervised",
        mapOf("supervisor_pid" to ProcessHandle.current().pid(), "parent_pid" to ProcessHandle.current().parent().map(ProcessHandle::pid).orElse(null)),
    )
    val requestedRenderer = desktopRequestedRenderer()
    val renderOverridden = requestedRenderer == "explicit"
    val first = startDesktopAttempt(launcher, startupId, software = false) { evidence ->
        WindowsStartupDiagnostics.directLaunchEvidence = evidence
    } ?: return null
    var retrySpawnEvidence: Map<String, String> = emptyMap()
    // A first attempt that exited with 0, or that timed out with no exit, is never retried.
    val shouldRetry = first.callerExitCode != 0 &&
        shouldRetryWindowsDesktopStartup(first.callerExitCode, first.stage, renderOverridden)
    // The first failure is recorded before any retry, so it is reported even when the software
    // retry succeeds.
    if (first.callerExitCode != 0) recordDesktopStartupFailure(first, requestedRenderer, startupId)
    val retry = if (shouldRetry) {
        startDesktopAttempt(launcher, startupId, software = true) { evidence -> retrySpawnEvidence = evidence }
    } else {
        null
    }
    // A shown window is checked before the exit code, so a retry that showed a window and then
    // exited with a non-zero code still counts as window_shown.
    val retryResult = when {
        !shouldRetry -> "not_attempted"
        retry == null -> "spawn_failed"
        retry.progress.windowShown -> "window_shown"
        retry.callerExitCode != 0 -> "failed"
        else -> "unconfirmed"
    }
    val retryProperties = mapOf(
        "desktop_attempt_id" to first.id.toString(),
        "retry_attempt_id" to retry?.id?.toString().orEmpty(),
        "retry_actual_render_api" to retry?.progress?.actualRenderer.orEmpty(),
        "software_retry_result" to retryResult,
        "retry_window_shown" to (retry?.progress?.windowShown ?: false).toString(),
    )
    if (shouldRetry) {
        WindowsStartupDiagnostics.record("desktop_startup_retry_result", retryProperties)
        runCatching { writeWindowsStartupRetry(first.id, retryProperties) }
    }
    retry?.takeIf { it.callerExitCode != 0 }?.let { recordDesktopStartupFailure(it, "software", startupId) }
    // The retry, when it spawned, supplies the reported result and exit code; otherwise the first
    // attempt does.
    val final = retry ?: first
    val launchEvidence = buildMap {
        put("launch_mode", "supervised")
        put("requested_render_api", if (retry != null) "software" else requestedRenderer)
        put("software_retry_result", retryResult)
        putAll(final.launcherEvidence)
        if (shouldRetry) {
            put("initial_startup_stage", first.stage)
            put("initial_exit_code", formatStartupExitCode(first.callerExitCode))
            // The first attempt is described by the initial_* keys here, so only its attempt id
            // key is dropped from the retry properties.
            putAll(retryProperties - "desktop_attempt_id")
            putAll(retrySpawnEvidence)
        }
    }
    recordWindowsStartupOutcome(startupId, final.id, first.startedAtMs, final.observedAtMs, final.progress, final.exitCode, launchEvidence)
    startWindowsStartupReporter(launcher)
    return final.callerExitCode
}

/**
 * Any I/O or parse error gives empty progress, so polling a file that is missing or half written
 * does not throw.
 */
internal fun readDesktopStartupProgress(path: Path): DesktopStartupProgress = runCatching {
    parseDesktopStartupProgress(path)
}.getOrDefault(emptyDesktopStartupProgress())

private fun emptyDesktopStartupProgress(): DesktopStartupProgress =
    DesktopStartupProgress()

private fun parseDesktopStartupProgress(path: Path): DesktopStartupProgress {
    // Only the first 4096 bytes are read; a trailing incomplete line is ignored.
    val records = Files.newInputStream(path).use { input ->
        String(input.readNBytes(4096), Charsets.UTF_8)
    }
    // When the text has no newline at all, nothing before the last newline remains and no records
    // are parsed. Field layout per line: stage, pid, timestamp, renderer, crashpad flag, then free
    // text.
    val progress = records.substringBeforeLast('\n', "").lineSequence().mapNotNull(::desktopStartupFields).toList()
    val last = progress.lastOrNull() ?: return emptyDesktopStartupProgress()
    // The timeline origin is the first parseable timestamp. With timestamps 1000 and 1250 the
    // timeline is "process_started:0,window_ready:250", and a timestamp earlier than the origin is
    // clamped to 0.
    val first = progress.firstNotNullOfOrNull { it.getOrNull(2)?.toLongOrNull() }
    // Only the latest probe record counts; its sixth field is read as the probe exit code, so
    // "supported" needs that field to be exactly 0.
    val skikoProbe = progress.lastOrNull { it[0] in skikoProbeExitStages }
    val skikoProbeExit = skikoProbe?.getOrNull(5)?.toIntOrNull()
    return DesktopStartupProgress(
        stage = last[0],
        jvmPid = last[1].toLong(),
        windowShown = progress.any { it[0] == DESKTOP_WINDOW_SHOWN || it[0] == SWING_WINDOW_SHOWN },
        actualRenderer = progress.lastOrNull { it.getOrNull(3)?.matches(Regex("[A-Z_0-9]{1,24}")) == true }?.get(3),
        crashpadReady = progress.firstNotNullOfOrNull { it.getOrNull(4)?.toBooleanStrictOrNull() },
        timeline = first?.let { origin -> progress.mapNotNull { fields -> fields.getOrNull(2)?.toLongOrNull()?.let { "${fields[0]}:${(it - origin).coerceAtLeast(0)}" } }.joinToString(",") },
        toolkit = progress.lastOrNull { it[0] == "ui_toolkit_selected" }?.getOrNull(5)?.takeIf { it == "compose" || it == "swing" },
        firstDraw = progress.any { it[0] == DESKTOP_FIRST_DRAW },
        existingInstance = progress.any { it[0] == "existing_instance_detected" },
        existingWindowActivated = progress.lastOrNull { it[0] == "existing_instance_detected" }?.getOrNull(5)?.toBooleanStrictOrNull(),
        exceptionType = progress.lastOrNull { it[0] == "startup_exception" }?.getOrNull(5)?.takeIf { it.matches(Regex("[A-Za-z0-9_.$]{1,160}")) },
        probeOutcome = when (skikoProbe?.get(0)) {
            "skiko_probe_unavailable" -> "unavailable"
            "skiko_probe_process_interrupted" -> "interrupted"
            "skiko_probe_process_exited" -> if (skikoProbeExit == 0) "supported" else "failed"
            "skiko_probe_process_start_failed" -> "spawn_failed"
            "skiko_probe_process_timeout" -> "timeout"
            else -> null
        },
        probeExitCode = skikoProbeExit,
    )
}

private fun desktopStartupFields(line: String): List<String>? {
    // The limit of 6 keeps any spaces inside the sixth field, such as exception or toolkit text.
    val fields = line.split(' ', limit = 6)
    // Keep only known stages reported together with a positive pid.
    return fields.takeIf { it[0] in desktopStartupStages && (it.getOrNull(1)?.toLongOrNull()?.let { pid -> pid > 0 } == true) }
}

/**
 * Returns null only when the state file cannot be created or the process cannot spawn, after
 * passing spawn evidence to onSpawnFailure.
 */
private fun startDesktopAttempt(
    launcher: Path,
    startupId: UUID,
    software: Boolean,
    onSpawnFailure: (Map<String, String>) -> Unit,
): DesktopStartupResult? {
    val attemptId = UUID.randomUUID()
    val state = WindowsStartupDiagnostics.desktopAttemptPath(attemptId)
    val startedAt = System.currentTimeMillis()
    // This is set only after createFile succeeds, so the finally block deletes only a file this
    // call created.
    var stateExists = false
    return try {
        val process = runCatching {
            Files.createDirectories(state.parent)
            Files.createFile(state)
            stateExists = true
            ProcessBuilder(launcher.toString(), DESKTOP_ATTEMPT_ARGUMENT, attemptId.toString())
                .directory(launcher.parent.toFile())
                .apply {
                    environment()[DESKTOP_REPORT_STARTUP_ENV] = startupId.toString()
                    // Only the retry attempt forces software rendering; the first attempt uses the
                    // environment inherited from the supervisor.
                    if (software) environment()["SKIKO_RENDER_API"] = "SOFTWARE"
                }
                .redirectErrorStream(true)
                .start()
        }.onFailure {
            val evidence = buildMap {
                put("spawn_error_type", it.javaClass.simpleName)
                // An exception message containing "CreateProcess error=2" yields "2"; a message
                // without that pattern adds no key.
                val win32Error = Regex("""\bCreateProcess error=(\d{1,5})\b""")
                    .find(it.message.orEmpty())?.groupValues?.get(1)
                win32Error?.let { code -> put("spawn_win32_error", code) }
            }
            onSpawnFailure(evidence)
            WindowsStartupDiagnostics.record("desktop_startup_spawn_failed", evidence + ("software_retry" to software.toString()))
        }.getOrNull() ?: return null
        val output = DesktopLauncherOutput(process.inputStream)
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(DESKTOP_STARTUP_TIMEOUT_SECONDS)
        do {
            if (process.waitFor(100, TimeUnit.MILLISECONDS)) {
                return desktopAttemptResult(launcher, output, attemptId, process, startedAt, process.exitValue(), readDesktopStartupProgress(state))
            }
            val progress = readDesktopStartupProgress(state)
            // A shown window alone is not enough; a renderer name or a first_draw stage must also
            // be recorded before the attempt counts as up.
            if (
                progress.windowShown &&
                (progress.actualRenderer != null || progress.stage == DESKTOP_FIRST_DRAW)
            ) {
                return desktopAttemptResult(launcher, output, attemptId, process, startedAt, null, progress)
            }
        } while (System.nanoTime() < deadline)
        // The deadline passed without exit or confirmation, so the exit code stays null.
        desktopAttemptResult(launcher, output, attemptId, process, startedAt, null, readDesktopStartupProgress(state))
    } finally {
        if (stateExists) runCatching { Files.deleteIfExists(state) }
    }
}

/**
 * The record and enqueue share the same properties; an enqueue failure is swallowed so the rest of
 * the supervised startup continues.
 */
private fun recordDesktopStartupFailure(result: DesktopStartupResult, renderer: String, startupId: UUID) {
    val identity = startupReportIdentity(startupId, result.id)
    val properties = buildMap<String, String> {
        putAll(identity)
        putAll(result.launcherEvidence)
        put("supervisor_pid", ProcessHandle.current().pid().toString())
        put("launcher_pid", result.launcherPid.toString())
        result.progress.jvmPid?.let { put("jvm_pid", it.toString()) }
        put("startup_stage", result.stage)
        put("exit_code", formatStartupExitCode(result.callerExitCode))
        put("requested_render_api", renderer)
        result.progress.actualRenderer?.let { put("actual_render_api", it) }
        result.progress.crashpadReady?.let { put("crashpad_ready", it.toString()) }
        result.progress.timeline?.let { put("timeline_ms", it) }
        put("attempt_started_at_ms", result.startedAtMs.toString())
        put("attempt_exited_at_ms", result.observedAtMs.toString())
        result.progress.exceptionType?.let { put("startup_exception_type", it) }
    }
    WindowsStartupDiagnostics.record("desktop_startup_failed", properties)
    runCatching { enqueueWindowsStartupFailure(result.id, properties) }
}

/**
 * These keys say whether the launcher's config and runtime DLLs are readable and whether JVM
 * option variables are set in the supervisor's environment, which the child inherits.
 */
private fun launcherPrerequisites(launcher: Path): Map<String, String> {
    val root = launcher.parent
    val baseName = launcher.fileName.toString().substringBeforeLast('.')
    return linkedMapOf(
        "launcher_config_readable" to Files.isReadable(root.resolve("app").resolve("$baseName.cfg")).toString(),
        "runtime_jli_readable" to Files.isReadable(root.resolve("runtime/bin/jli.dll")).toString(),
        "runtime_jvm_readable" to Files.isReadable(root.resolve("runtime/bin/server/jvm.dll")).toString(),
        "jvm_env_options_present" to listOf("JAVA_TOOL_OPTIONS", "JDK_JAVA_OPTIONS", "_JAVA_OPTIONS")
            .any { !System.getenv(it).isNullOrBlank() }
            .toString(),
    )
}

/**
 * Checks run in order and the first match wins: text containing both "failed to load jvm" and
 * "could not create the java virtual machine" is classified as runtime_library_load_failed.
 */
internal fun classifyDesktopLauncherOutput(output: String): String {
    val normalized = output.lowercase()
    return when {
        normalized.isBlank() -> "empty"
        "unrecognized vm option" in normalized || "unrecognized option:" in normalized -> "jvm_option_rejected"
        "could not reserve enough space" in normalized -> "jvm_memory_reservation_failed"
        "could not find or load main class" in normalized || "unable to access jarfile" in normalized -> "java_entry_not_found"
        "failed to find jvm" in normalized || "could not find java.dll" in normalized -> "jvm_not_found"
        "failed to read launcher config" in normalized || "failed to find launcher config" in normalized -> "launcher_config_failed"
        "failed to load jvm" in normalized || "failed to load dll" in normalized -> "runtime_library_load_failed"
        "failed to launch jvm" in normalized || "could not create the java virtual machine" in normalized -> "jvm_launch_failed"
        else -> "unclassified"
    }
}

private fun desktopAttemptResult(
    launcher: Path,
    output: DesktopLauncherOutput,
    id: UUID,
    process: Process,
    startedAt: Long,
    exitCode: Int?,
    progress: DesktopStartupProgress,
) = DesktopStartupResult(
    id = id,
    launcherPid = process.pid(),
    startedAtMs = startedAt,
    observedAtMs = System.currentTimeMillis(),
    exitCode = exitCode,
    progress = progress,
    launcherEvidence = if (progress.jvmPid != null || progress.windowShown) {
        emptyMap()
    } else {
        launcherPrerequisites(launcher) + mapOf("launcher_output" to output.classification(exited = exitCode != null))
    },
)
