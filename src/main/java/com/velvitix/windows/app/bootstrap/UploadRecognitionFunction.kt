/*
 * Routes each recognition diagnostics event to the app log's recognition upload method, so callers
 * can hold a function type instead of the log.
 */
package com.velvitix.windows.app.bootstrap

import com.velvitix.recognition.core.diagnostics.RecognitionDiagnosticsEvent
import com.velvitix.windows.app.diagnostics.WindowsAppLog

internal class UploadRecognitionFunction(
    private val appLog: WindowsAppLog,
) : (RecognitionDiagnosticsEvent) -> Unit {
    override fun invoke(event: RecognitionDiagnosticsEvent) {
        appLog.uploadRecognition(event)
    }
}
