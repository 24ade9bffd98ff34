/*
 * Forwards every diagnostics event to the starter's own reporter, and also records each
 * "windows_frame_dropped" event as a dropped frame in the inference performance aggregator, with
 * its time and drop reason.
 */
package com.velvitix.windows.app.runtime

import com.velvitix.recognition.core.diagnostics.RecognitionDiagnosticsEvent
import com.velvitix.recognition.core.host.RecognitionDiagnosticsReporter

internal class WindowsLiveDiagnosticsReporter(
    private val starter: WindowsLiveRecognitionStarter,
) : RecognitionDiagnosticsReporter {
    override fun report(event: RecognitionDiagnosticsEvent) {
        starter.diagnosticsReporter.report(event)
        if (event.name == "windows_frame_dropped") {
            // A missing "drop_reason" property gives a null reason.
            starter.inferencePerformanceAggregator.recordDroppedFrame(
                event.timestampMs,
                event.properties["drop_reason"]?.toString(),
            )
        }
    }
}
