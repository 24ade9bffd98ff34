/*
 * Starts the Windows desktop app or runs one command-line diagnostic, depending on the launch
 * arguments. main first tries a startup report command and a packaged desktop launch. It then
 * records startup diagnostics and, in probe mode, runs a skiko probe and exits. Otherwise it sets
 * up crash reporting and, for UI launches only, a single-instance lock, then hands the arguments
 * to runWindowsApp. runWindowsApp picks a handler by the first argument; each handler checks its
 * argument shape, runs its suspend command under runBlocking and returns 0 on success or skip, 1
 * on failure and 2 on bad usage.
 */
package com.velvitix.windows.app

import com.velvitix.windows.app.attribution.WindowsAttributionRuntime
import com.velvitix.windows.app.bootstrap.WindowsAppBootstrap
import com.velvitix.windows.app.bootstrap.WindowsHostStatus
import com.velvitix.windows.app.bootstrap.WindowsHostStatusRenderer
import com.velvitix.windows.app.credential.WindowsCredentialCommand
import com.velvitix.windows.app.credential.WindowsCredentialManagerStore
import com.velvitix.windows.app.diagnostics.WindowsAppLog
import com.velvitix.windows.app.diagnostics.WindowsCrashBootstrap
import com.velvitix.windows.app.replay.WindowsReplayRuntimeEntry
import com.velvitix.windows.app.replay.WindowsReplaySummary
import com.velvitix.windows.app.runtime.WindowsCaptureSmokeCommand
import com.velvitix.windows.app.runtime.WindowsCaptureSmokeRequest
import com.velvitix.windows.app.runtime.WindowsCaptureSmokeResult
import com.velvitix.windows.app.runtime.WindowsCaptureSmokeStatus
import com.velvitix.windows.app.runtime.WindowsCaptureWindowOption
import com.velvitix.windows.app.runtime.WindowsCaptureWindowRepository
import com.velvitix.windows.app.runtime.WindowsLiveRecognitionSmokeCommand
import com.velvitix.windows.app.runtime.WindowsLiveRecognitionSmokeRequest
import com.velvitix.windows.app.runtime.WindowsLiveRecognitionSmokeResult
import com.velvitix.windows.app.runtime.WindowsLiveRecognitionSmokeStatus
import com.velvitix.windows.app.session.WindowsSessionStore
import com.velvitix.windows.app.settings.WindowsAppDirectories
import com.velvitix.windows.app.settings.WindowsBuildEnvironment
import com.velvitix.windows.app.settings.WindowsEnvironmentPolicy
import com.velvitix.windows.app.settings.WindowsLocalSettingsStore
import com.velvitix.windows.app.ui.runWindowsDesktopUi
import com.velvitix.windows.app.ui.runWindowsSkikoProbeCommand
import com.velvitix.windows.app.ui.startWindowsSkikoProbeWatchdog
import com.velvitix.windows.app.ui.windowsSkikoProbeId
import com.google.gson.Gson
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * The order matters: the early-exit paths run before any diagnostics, crash bootstrap or lock, and
 * every resource opened after the probe branch is released in the finally block.
 */
fun main(launchArgs: Array<String>) {
    // When this returns true the process does nothing else, so no crash bootstrap or instance lock
    // is set up.
    if (runWindowsStartupReportCommand(launchArgs)) {
        return
    }

    // Only a launch with no arguments tries the packaged path; a null result means it did not take
    // over, and startup continues below as a direct launch.
    if (launchArgs.isEmpty()) {
        val supervisedExit = try {
            launchPackagedWindowsDesktop()
        } catch (error: Throwable) {
            // The failure is recorded and then rethrown, so the exception still ends the process.
            WindowsStartupDiagnostics.recordFailure("startup-exception", error)
            throw error
        }
        // A non-null result is the exit code of the packaged launch: a non-zero code becomes this
        // process's exit code, and 0 returns normally.
        if (supervisedExit != null) {
            if (supervisedExit != 0) {
                exitProcess(supervisedExit)
            }
            return
        }
    }

    // Any other launch arguments are ignored for command dispatch once an attempt id is found.
    val desktopAttemptId = windowsDesktopAttemptId(launchArgs)
    if (desktopAttemptId != null) {
        WindowsStartupDiagnostics.desktopAttemptId = desktopAttemptId
    } else if (launchArgs.isEmpty() && WindowsStartupDiagnostics.launchId == null) {
        WindowsStartupDiagnostics.launchId = UUID.randomUUID()
    }

    // A desktop attempt launches the UI, so its launch arguments are not treated as a command.
    val args = if (desktopAttemptId == null) launchArgs else emptyArray()

    // Only bare launches get a direct-startup handle; the finally block finishes it with 0
    // whatever the outcome.
    val directStartup = if (launchArgs.isEmpty()) {
        beginDirectWindowsStartup()
    } else {
        null
    }
    // This runs before the mode is chosen, so probe runs and command runs also capture it.
    WindowsAttributionRuntime.capturePriorInstall()
    // The id is read from args, not launchArgs, so a desktop-attempt launch can never enter probe
    // mode.
    val skikoProbeId = windowsSkikoProbeId(args)
    WindowsStartupDiagnostics.record(
        event = "process_started",
        properties = mapOf(
            "version" to WindowsBuildEnvironment.versionName,
            "pid" to ProcessHandle.current().pid(),
            "mode" to if (skikoProbeId != null) "skiko_probe" else "app",
            "probe_id" to skikoProbeId,
        ),
    )

    // Probe mode never reaches the code below: it ends through exitProcess with 0 when the probe
    // command returns true and 1 otherwise.
    if (skikoProbeId != null) startWindowsSkikoProbeWatchdog(skikoProbeId).use {
        WindowsStartupDiagnostics.record(
            event = "skiko_probe_crash_bootstrap_starting",
            properties = mapOf("probe_id" to skikoProbeId),
        )
        WindowsCrashBootstrap.initialize()
        WindowsStartupDiagnostics.record(
            event = "skiko_probe_crash_bootstrap_ready",
            properties = mapOf("probe_id" to skikoProbeId),
        )
        val exitCode = if (runWindowsSkikoProbeCommand(skikoProbeId)) 0 else 1
        WindowsCrashBootstrap.closeCleanly()
        exitProcess(exitCode)
    }

    // Set from the window-ready callback, which may run on another thread. The catch block below
    // reads it so that failures after the window appeared are not recorded as startup failures.
    val windowReady = AtomicBoolean()
    var exitCode = 0
    // Stays null for command runs and when another instance holds the lock. The finally block uses
    // this to decide whether the log needs closing.
    var singleInstance: WindowsSingleInstance? = null
    try {
        try {
            // Returns whether native crash capture is ready; the value is only recorded, and
            // startup goes on either way.
            val nativeCrashReady = WindowsCrashBootstrap.initialize(desktopAttemptId)
            WindowsStartupDiagnostics.record(
                "crash_bootstrap_ready",
                mapOf("crashpad_ready" to nativeCrashReady),
            )

            // Only UI launches take the instance lock. Commands start the log at once, while the
            // UI path starts it in the window-ready callback.
            if (args.isEmpty()) {
                val appDirectories = WindowsAppDirectories.default()
                val instanceLock = appDirectories.root.resolve("app-instance.lock")
                singleInstance = WindowsSingleInstance.tryAcquire(instanceLock)
                // A null lock means another instance holds it. This launch then only tries to
                // bring that window forward, records the result and returns; the finally block
                // still runs.
                if (singleInstance == null) {
                    val activated = WindowsExistingInstanceActivator.activate(
                        WindowsBuildEnvironment.displayName,
                    )
                    WindowsStartupDiagnostics.record(
                        "existing_instance_detected",
                        mapOf("window_activated" to activated),
                    )
                    return
                }
                WindowsStartupDiagnostics.record("single_instance_acquired")
            } else {
                WindowsAppLog.initialize()
            }
            // With args empty this runs the uiCommand below. The callback marks the window ready,
            // records it and only then starts the app log.
            exitCode = runWindowsApp(
                args = args,
                uiCommand = {
                    WindowsStartupDiagnostics.record("ui_launch_started")
                    runWindowsDesktopUi {
                        windowReady.set(true)
                        WindowsStartupDiagnostics.record("window_ready")
                        WindowsAppLog.initialize()
                    }
                },
            )
        } catch (error: Throwable) {
            // Only UI launches that fail before their window appears are recorded here. The error
            // is rethrown in every case.
            if (args.isEmpty() && !windowReady.get()) {
                WindowsStartupDiagnostics.recordFailure("startup-exception", error)
            }
            throw error
        }
    } finally {
        directStartup?.finish(0)
        // The log is closed only where it could have been started: any command run, or a UI run
        // that held the lock. An instance that just activated another one never started its log.
        if (args.isNotEmpty() || singleInstance != null) {
            runCatching { WindowsAppLog.info("windows_app_stopped", "lifecycle") }
            runCatching { WindowsAppLog.close() }
        }
        // Crash reporting is closed after the stop event is logged, and the instance lock is
        // released last.
        WindowsCrashBootstrap.closeCleanly()
        runCatching { singleInstance?.close() }
    }
    // A zero code returns normally; any other code ends the process with it.
    if (exitCode != 0) {
        exitProcess(exitCode)
    }
}

/**
 * Each command's work is a parameter with a production default, so callers can swap in their own
 * output sinks and command bodies. The default credential command loads local settings, resolves
 * the runtime environment from them, and builds a session store in that environment's directory.
 */
fun runWindowsApp(
    args: Array<String>,
    stdout: (String) -> Unit = ::println,
    stderr: (String) -> Unit = { System.err.println(it) },
    replayCommand: suspend (File) -> WindowsReplaySummary = ::runDefaultReplayCommand,
    hostStatusCommand: suspend (Boolean) -> WindowsHostStatus = { refreshRegistration ->
        WindowsAppBootstrap().hostStatus(refreshRegistration).status
    },
    captureWindowListCommand: suspend () -> List<WindowsCaptureWindowOption> = {
        WindowsCaptureWindowRepository().listCaptureWindows()
    },
    captureSmokeCommand: suspend (WindowsCaptureSmokeRequest) -> WindowsCaptureSmokeResult = { request ->
        WindowsCaptureSmokeCommand().run(request)
    },
    liveRecognitionSmokeCommand: suspend (WindowsLiveRecognitionSmokeRequest) -> WindowsLiveRecognitionSmokeResult = { request ->
        WindowsLiveRecognitionSmokeCommand().run(request)
    },
    credentialCommand: (Array<String>, (String) -> Unit, (String) -> Unit) -> Int = { commandArgs, commandOut, commandErr ->
        val baseDirectories = WindowsAppDirectories.default()
        val settingsStore = WindowsLocalSettingsStore(baseDirectories.root)
        val runtimeEnvironment = WindowsEnvironmentPolicy().resolve(settingsStore.load())
        val appDirectories = baseDirectories.forEnvironment(runtimeEnvironment)
        WindowsCredentialCommand(
            WindowsSessionStore(
                appDirectories.root,
                credentialStore = WindowsCredentialManagerStore(),
                environment = runtimeEnvironment,
            ),
        ).run(commandArgs, commandOut, commandErr)
    },
    uiCommand: () -> Unit = { runWindowsDesktopUi() },
): Int {
    // An empty argument list always means the UI, and 0 is returned once uiCommand returns.
    if (args.isEmpty()) {
        uiCommand()
        return 0
    }

    // Only the first argument selects the command; each handler checks the rest, and most reject
    // extra or missing values with exit code 2.
    when (args.first()) {
        "--replay-dir" -> return runReplayCommand(args, stdout, stderr, replayCommand)
        "--host-status" -> return runHostStatusCommand(args, stdout, stderr, hostStatusCommand)
        "--credential-session-token" -> return credentialCommand(args, stdout, stderr)
        "--list-capture-windows" -> return runListCaptureWindowsCommand(
            args = args,
            stdout = stdout,
            stderr = stderr,
            captureWindowListCommand = captureWindowListCommand,
        )
        "--capture-window-smoke" -> return runCaptureSmokeCommand(
            args = args,
            stdout = stdout,
            stderr = stderr,
            captureSmokeCommand = captureSmokeCommand,
        )
        "--live-recognition-smoke" -> return runLiveRecognitionSmokeCommand(
            args = args,
            stdout = stdout,
            stderr = stderr,
            liveRecognitionSmokeCommand = liveRecognitionSmokeCommand,
        )
        "--help", "-h" -> {
            // Help text goes to stdout with exit code 0, unlike the usage errors, which go to
            // stderr with code 2.
            stdout(
                "usage: windows-app [--replay-dir <directory>|--host-status [--refresh]|--credential-session-token set|status|clear --user-id <id>" +
                    "|--list-capture-windows|--capture-window-smoke (--first-capturable|--window-id <id>)" +
                    "|--live-recognition-smoke (--first-capturable|--window-id <id>) [--frames <count>]]",
            )
            stdout("no arguments: launch desktop UI")
            return 0
        }
        else -> {
            // Any unrecognised first argument, including a bare path, is a usage error with code
            // 2.
            stderr("error: unknown command ${args.first()}")
            return 2
        }
    }
}

/**
 * Only args[1] is read as the directory, so any further arguments are ignored. A missing or blank
 * path gives code 2.
 */
private fun runReplayCommand(
    args: Array<String>,
    stdout: (String) -> Unit,
    stderr: (String) -> Unit,
    replayCommand: suspend (File) -> WindowsReplaySummary,
): Int {
    val replayDir = args.getOrNull(1)?.takeIf { it.isNotBlank() }
    if (replayDir == null) {
        stderr("error: --replay-dir requires a directory path")
        return 2
    }
    // A failing replay gives code 1 and a one-line message: the exception message, or the
    // exception's simple class name when the message is null or blank, passed through
    // redactCliError.
    val summary = try {
        runBlocking { replayCommand(File(replayDir)) }
    } catch (throwable: Throwable) {
        val message = throwable.message?.takeIf { it.isNotBlank() } ?: throwable::class.java.simpleName
        stderr("error: replay failed: ${redactCliError(message)}")
        return 1
    }
    // Output is two count lines, then two lines per frame: a readable label list and the same
    // frame as Gson JSON. For example, 3 frames print 2 + 6 = 8 lines.
    stdout("replay_frames: ${summary.frameCount}")
    stdout("recognized_cards: ${summary.recognizedCount}")
    val gson = Gson()
    summary.frames.forEach { frame ->
        stdout("${frame.sourceId}: ${frame.labels.joinToString(",")}")
        stdout("replay_frame_json: ${gson.toJson(frame)}")
    }
    return 0
}

/**
 * Host status is fetched without refreshing registration, only to get the environment the replay
 * runs in.
 */
private suspend fun runDefaultReplayCommand(replayDir: File): WindowsReplaySummary {
    val bootstrap = WindowsAppBootstrap().hostStatus(false)
    return WindowsReplayRuntimeEntry().run(bootstrap.environment, replayDir)
}

// Masks bearer tokens, credentials and phone numbers before errors are printed.
private fun redactCliError(text: String): String = text
    .replace(Regex("""Bearer\s+\S+"""), "Bearer ***")
    .replace(Regex("""(?i)(token=)[^\s)]+"""), "$1***")
    .replace(Regex("""(?i)(phone=)1[3-9]\d{9}"""), "$1***")
    .replace(Regex("""(?i)(verificationCode=)[^\s)]+"""), "$1***")
    .replace(Regex("""(?i)(smsCode=)[^\s)]+"""), "$1***")

/**
 * Exceptions from the host status command are not caught here and pass up to main.
 */
private fun runHostStatusCommand(
    args: Array<String>,
    stdout: (String) -> Unit,
    stderr: (String) -> Unit,
    hostStatusCommand: suspend (Boolean) -> WindowsHostStatus,
): Int {
    // Only two shapes are accepted: ["--host-status"] gives false, and ["--host-status",
    // "--refresh"] gives true. Anything else, even "--refresh" in a third slot, returns 2.
    val refreshRegistration = when {
        args.size == 1 -> false
        args.size == 2 && args[1] == "--refresh" -> true
        else -> {
            stderr("error: --host-status only accepts optional --refresh")
            return 2
        }
    }
    val status = runBlocking { hostStatusCommand(refreshRegistration) }
    WindowsHostStatusRenderer.lines(status).forEach(stdout)
    return 0
}

private fun runListCaptureWindowsCommand(
    args: Array<String>,
    stdout: (String) -> Unit,
    stderr: (String) -> Unit,
    captureWindowListCommand: suspend () -> List<WindowsCaptureWindowOption>,
): Int {
    // The command takes no options, so any argument after the command name is a usage error.
    if (args.size != 1) {
        stderr("error: --list-capture-windows does not accept extra arguments")
        return 2
    }
    // Failures here are caught and redacted like replay failures and give code 1.
    val windows = try {
        runBlocking { captureWindowListCommand() }
    } catch (throwable: Throwable) {
        val message = throwable.message?.takeIf(String::isNotBlank) ?: throwable::class.java.simpleName
        stderr("error: list capture windows failed: ${redactCliError(message)}")
        return 1
    }
    stdout("capture_windows: ${windows.size}")
    // Windows are numbered from 1 in list order. A null process name prints as "unknown", and
    // capturable=true is printed for every listed window.
    windows.forEachIndexed { index, window ->
        stdout(
            "window_ref=${windowReference(index)} title=${window.title} " +
                "process=${window.processName ?: "unknown"} capturable=true",
        )
    }
    return 0
}

/**
 * Unlike the list and replay handlers, exceptions from the capture command are not caught here and
 * pass up to main.
 */
private fun runCaptureSmokeCommand(
    args: Array<String>,
    stdout: (String) -> Unit,
    stderr: (String) -> Unit,
    captureSmokeCommand: suspend (WindowsCaptureSmokeRequest) -> WindowsCaptureSmokeResult,
): Int {
    // The argument count is checked exactly: "--first-capturable" must be the only option, and
    // "--window-id" must be followed by one non-blank id with nothing after it.
    val request = when {
        args.size == 2 && args[1] == "--first-capturable" -> {
            WindowsCaptureSmokeRequest(firstCapturable = true, windowId = null)
        }
        args.size == 3 && args[1] == "--window-id" && args[2].isNotBlank() -> {
            WindowsCaptureSmokeRequest(firstCapturable = false, windowId = args[2])
        }
        else -> {
            stderr("error: --capture-window-smoke requires --first-capturable or --window-id <id>")
            return 2
        }
    }
    val result = runBlocking { captureSmokeCommand(request) }
    return when (result.status) {
        WindowsCaptureSmokeStatus.CAPTURED -> {
            stdout(
                "capture_smoke: captured width=${result.width} height=${result.height} bytes=${result.byteCount} " +
                    "backend=${result.backend} strategy=${result.strategy} semantics=${result.semantics} " +
                    "degraded=${result.degraded} recoveries=${result.recoveryCount}",
            )
            0
        }
        // A skipped capture exits with 0, the same as a capture, so callers can only tell them
        // apart from the printed line.
        WindowsCaptureSmokeStatus.SKIPPED -> {
            stdout("capture_smoke: skipped ${result.message}")
            0
        }
        WindowsCaptureSmokeStatus.FAILED -> {
            stderr("error: capture smoke failed: ${redactCliError(result.message)}")
            1
        }
    }
}

private fun runLiveRecognitionSmokeCommand(
    args: Array<String>,
    stdout: (String) -> Unit,
    stderr: (String) -> Unit,
    liveRecognitionSmokeCommand: suspend (WindowsLiveRecognitionSmokeRequest) -> WindowsLiveRecognitionSmokeResult,
): Int {
    val request = parseLiveRecognitionSmokeRequest(args)
    if (request == null) {
        stderr("error: --live-recognition-smoke requires --first-capturable or --window-id <id> [--frames <count>]")
        return 2
    }
    // Exceptions from the recognition command are not caught here; only a FAILED result gives code
    // 1.
    val result = runBlocking { liveRecognitionSmokeCommand(request) }
    return when (result.status) {
        WindowsLiveRecognitionSmokeStatus.PROCESSED -> {
            // A null window id prints as "unknown" and null frame sizes print as 0, e.g.
            // "first_frame=0x0" when no frame size was reported.
            stdout(
                "live_recognition_smoke: processed " +
                    "window=${result.windowId ?: "unknown"} " +
                    "frames=${result.processedFrameCount}/${result.requestedFrameCount} " +
                    "first_frame=${result.firstFrameWidth ?: 0}x${result.firstFrameHeight ?: 0}",
            )
            stdout(
                "recognized: count=${result.lastRecognizedCount} " +
                    "labels=${result.lastRecognizedLabels.joinToString(",")}",
            )
            stdout(
                "display: labels=${result.lastDisplayLabels.joinToString(",")} " +
                    "postprocess_error=${result.lastPostprocessErrorCode ?: "none"}",
            )
            0
        }
        WindowsLiveRecognitionSmokeStatus.SKIPPED -> {
            stdout("live_recognition_smoke: skipped ${result.message}")
            0
        }
        WindowsLiveRecognitionSmokeStatus.FAILED -> {
            stderr("error: live recognition smoke failed: ${redactCliError(result.message)}")
            1
        }
    }
}

/**
 * Options may come in any order, and a repeated option simply replaces the earlier value. For
 * example, "--window-id a --frames 5" gives window "a" and 5 frames, and the frame count is 10
 * when "--frames" is absent.
 */
private fun parseLiveRecognitionSmokeRequest(args: Array<String>): WindowsLiveRecognitionSmokeRequest? {
    // With only the command name there is no window selector, so the request is rejected.
    if (args.size < 2) return null
    var firstCapturable = false
    var windowId: String? = null
    var frameCount = 10
    var index = 1
    while (index < args.size) {
        when (args[index]) {
            "--first-capturable" -> {
                firstCapturable = true
                index += 1
            }
            "--window-id" -> {
                // A missing or blank value after "--window-id" rejects the whole request rather
                // than skipping the option.
                windowId = args.getOrNull(index + 1)?.takeIf(String::isNotBlank) ?: return null
                index += 2
            }
            "--frames" -> {
                // The count must parse as an integer above zero; "0", "-3" or "abc" reject the
                // request.
                frameCount = args.getOrNull(index + 1)
                    ?.toIntOrNull()
                    ?.takeIf { it > 0 }
                    ?: return null
                index += 2
            }
            else -> return null
        }
    }
    // Exactly one of --first-capturable and --window-id must be given.
    return if (firstCapturable == (windowId != null)) {
        // Reached when both selectors are given (true == true) or neither is (false == false).
        null
    } else {
        WindowsLiveRecognitionSmokeRequest(
            firstCapturable = firstCapturable,
            windowId = windowId,
            frameCount = frameCount,
        )
    }
}

/**
 * Turns the zero-based list index into the one-based number printed as window_ref, so index 0
 * prints as "1".
 */
private fun windowReference(index: Int): String = (index + 1).toString()
