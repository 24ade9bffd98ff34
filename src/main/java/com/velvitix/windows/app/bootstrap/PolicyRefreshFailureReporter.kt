/*
 * Refreshes the diagnostic policy from the config repository and records a failure event when that
 * refresh throws. The event is tagged with the login trigger and the exception's simple class
 * name. Cancellation is rethrown so that coroutine cancellation still propagates to the caller.
 */
package com.velvitix.windows.app.bootstrap

import com.velvitix.recognition.core.diagnostics.RecognitionDiagnosticsEvent
import com.velvitix.windows.app.diagnostics.WindowsDiagnosticRuntime
import com.velvitix.windows.app.diagnostics.WindowsDiagnosticsFileReporter
import com.velvitix.windows.app.network.config.WindowsConfigRepository
import java.util.concurrent.CancellationException

internal suspend fun reportPolicyRefreshFailure(
    diagnosticRuntime: WindowsDiagnosticRuntime,
    configRepository: WindowsConfigRepository,
    bootstrap: WindowsAppBootstrap,
    diagnosticsReporter: WindowsDiagnosticsFileReporter,
) {
    try {
        diagnosticRuntime.refreshPolicy(configRepository)
    } catch (cancelled: CancellationException) {
        // This handler must come before the generic Exception handler, which would otherwise catch
        // and swallow cancellation.
        throw cancelled
    } catch (error: Exception) {
        // Reporting is best effort; any failure while reporting is swallowed.
        runCatching {
            // The timestamp comes from the bootstrap's clock, and only the exception's class name
            // is recorded, not its message.
            diagnosticsReporter.report(
                RecognitionDiagnosticsEvent(
                    "windows_diagnostic_policy_refresh_failed",
                    bootstrap.dependencies.clockMs(),
                    mapOf(
                        "trigger" to "login",
                        "error_type" to error::class.java.simpleName,
                    ),
                ),
            )
        }
    }
}
