/*
 * Adapts the diagnostics file reporter into a function value that hands each recognition
 * diagnostics event straight to the reporter, without filtering.
 */
package com.velvitix.windows.app.bootstrap

import com.velvitix.recognition.core.diagnostics.RecognitionDiagnosticsEvent
import com.velvitix.windows.app.diagnostics.WindowsDiagnosticsFileReporter

internal class HostEnvironmentReportFunction(
    private val reporter: WindowsDiagnosticsFileReporter,
) : (RecognitionDiagnosticsEvent) -> Unit {
    override fun invoke(event: RecognitionDiagnosticsEvent) {
        reporter.report(event)
    }
}
