/*
 * Passes each recognition diagnostics event to the diagnostics file reporter, giving callers a
 * plain function type in place of the reporter.
 */
package com.velvitix.windows.app.bootstrap

import com.velvitix.recognition.core.diagnostics.RecognitionDiagnosticsEvent
import com.velvitix.windows.app.diagnostics.WindowsDiagnosticsFileReporter

internal class NetworkDiagnosticsReportFunction(
    private val reporter: WindowsDiagnosticsFileReporter,
) : (RecognitionDiagnosticsEvent) -> Unit {
    override fun invoke(event: RecognitionDiagnosticsEvent) {
        reporter.report(event)
    }
}
