/*
 * Host sink that receives each recognition diagnostics event for reporting.
 */
package com.velvitix.recognition.core.host

import com.velvitix.recognition.core.diagnostics.RecognitionDiagnosticsEvent

interface RecognitionDiagnosticsReporter {
    fun report(event: RecognitionDiagnosticsEvent)
}
