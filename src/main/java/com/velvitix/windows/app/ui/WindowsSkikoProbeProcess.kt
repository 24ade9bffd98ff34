/*
 * Checks whether the app can run its probe mode by launching a child copy of the app with the
 * probe argument and a fresh UUID, then treating exit code 0 within eight seconds as supported.
 * command builds the child's command line from the packaged launcher if one resolves, otherwise
 * from this JVM's java.exe and class path. isSupported starts the child with its output discarded,
 * waits for it, and records a diagnostics event at each stage, all tagged with the same probe id.
 * It returns false if no command can be built, the start fails, the wait times out, or the waiting
 * thread is interrupted.
 */
package com.velvitix.windows.app.ui

import com.velvitix.windows.app.WindowsStartupDiagnostics
import com.velvitix.windows.app.resolvePackagedWindowsLauncher
import java.io.File
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.TimeUnit

internal object WindowsSkikoProbeProcess {
  fun isSupported(): Boolean {
    // A new UUID per call links every diagnostics event of one run, and it is passed to the child,
    // which must parse it as a UUID for the probe to be recognised.
    val probeId = UUID.randomUUID().toString()
    val startedNanos = System.nanoTime()
    val command = command(probeId)
    if (command == null) {
      WindowsStartupDiagnostics.record(
        "skiko_probe_unavailable",
        mapOf("probe_id" to probeId, "reason" to "command_unavailable"),
      )
      return false
    }
    WindowsStartupDiagnostics.record(
      "skiko_probe_process_starting",
      mapOf("probe_id" to probeId, "launcher" to command.launcher),
    )

    // Any exception from start(), such as a missing executable, becomes a recorded failure and a
    // false result instead of propagating to the caller.
    val startResult = runCatching {
      ProcessBuilder(command.arguments)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
        .redirectError(ProcessBuilder.Redirect.DISCARD)
        .start()
    }
    startResult.onFailure { error ->
      WindowsStartupDiagnostics.record(
        "skiko_probe_process_start_failed",
        mapOf(
          "probe_id" to probeId,
          "elapsed_ms" to elapsedMs(startedNanos),
          "exception_type" to error.javaClass.name,
          "message" to error.message,
        ),
      )
    }
    val process = startResult.getOrNull() ?: return false
    WindowsStartupDiagnostics.record(
      "skiko_probe_process_started",
      mapOf("probe_id" to probeId, "pid" to process.pid(), "elapsed_ms" to elapsedMs(startedNanos)),
    )

    return try {
      // waitFor returns false if the child is still running after 8 seconds; the child is then
      // killed so it cannot outlive the check.
      if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
        WindowsStartupDiagnostics.record(
          "skiko_probe_process_timeout",
          mapOf("probe_id" to probeId, "pid" to process.pid(), "elapsed_ms" to elapsedMs(startedNanos)),
        )
        process.destroyForcibly()
        false
      } else {
        val exitCode = process.exitValue()
        WindowsStartupDiagnostics.record(
          "skiko_probe_process_exited",
          mapOf(
            "probe_id" to probeId,
            "pid" to process.pid(),
            "elapsed_ms" to elapsedMs(startedNanos),
            "exit_code" to exitCode,
            "supported" to (exitCode == 0),
          ),
        )
        exitCode == 0
      }
    } catch (_: InterruptedException) {
      // The interrupt flag is restored so that code higher up still sees the interruption, and the
      // child is killed because its result will never be read.
      Thread.currentThread().interrupt()
      process.destroyForcibly()
      WindowsStartupDiagnostics.record(
        "skiko_probe_process_interrupted",
        mapOf("probe_id" to probeId, "pid" to process.pid(), "elapsed_ms" to elapsedMs(startedNanos)),
      )
      false
    }
  }

  /**
   * The defaults read the live environment, and the parameters let other values be injected; a
   * null result means no runnable command could be formed.
   */
  internal fun command(
    probeId: String,
    packagedLauncher: Path? = resolvePackagedWindowsLauncher(),
    javaHome: String? = System.getProperty("java.home"),
    classPath: String? = System.getProperty("java.class.path"),
  ): WindowsSkikoProbeCommandLine? {
    // The packaged launcher takes precedence, and the main class is not named here; the launcher
    // label records which branch was used.
    if (packagedLauncher != null) {
      return WindowsSkikoProbeCommandLine(
        arguments = listOf(
          packagedLauncher.toAbsolutePath().toString(),
          WINDOWS_SKIKO_PROBE_ARGUMENT,
          probeId,
        ),
        launcher = "packaged",
      )
    }
    if (javaHome.isNullOrBlank()) return null
    val java = File(javaHome, "bin/java.exe")
    val resolvedClassPath = classPath.orEmpty()
    // A null class path becomes empty, so a missing java.exe and a missing or blank class path
    // both give null, which isSupported logs as command_unavailable.
    if (!java.isFile || resolvedClassPath.isBlank()) return null
    return WindowsSkikoProbeCommandLine(
      arguments = listOf(
        java.absolutePath,
        "-cp",
        resolvedClassPath,
        MAIN_CLASS,
        WINDOWS_SKIKO_PROBE_ARGUMENT,
        probeId,
      ),
      launcher = "java",
    )
  }

  private fun elapsedMs(startedNanos: Long): Long = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedNanos)

  private const val TIMEOUT_SECONDS = 8L

  private const val MAIN_CLASS = "com.velvitix.windows.app.WindowsAppMainKt"
}
