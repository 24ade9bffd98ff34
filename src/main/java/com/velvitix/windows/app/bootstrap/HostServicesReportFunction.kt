/*
 * Forwards each recognition diagnostics event to the diagnostics file reporter through a function
 * type, adding nothing and catching nothing.
 */
package com.velvitix.windows.app.bootstrap

import com.velvitix.recognition.core.diagnostics.RecognitionDiagnosticsEvent
import com.velvitix.windows.app.diagnostics.WindowsDiagnosticsFileReporter

internal class HostServicesReportFunction(
    private val reporter: WindowsDiagnosticsFileReporter,
) : (RecognitionDiagnosticsEvent) -> Unit {
    override fun invoke(event: RecognitionDiagnosticsEvent) {
        reporter.report(event)
    }
}
