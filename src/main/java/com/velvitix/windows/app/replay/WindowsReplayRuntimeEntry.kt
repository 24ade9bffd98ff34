/*
 * Replays a directory while sending each diagnostics event to the app environment's sink. `run`
 * builds that reporter on every call and passes it, with the directory, to the runner function.
 */
package com.velvitix.windows.app.replay

import com.velvitix.recognition.core.diagnostics.RecognitionDiagnosticsEvent
import com.velvitix.recognition.core.host.RecognitionDiagnosticsReporter
import com.velvitix.windows.app.bootstrap.WindowsAppEnvironment
import java.io.File

class WindowsReplayRuntimeEntry(
    private val replayRunner: (RecognitionDiagnosticsReporter, File) -> WindowsReplaySummary = { reporter, replayDir ->
        WindowsReplayRunner(diagnosticsReporter = reporter).run(replayDir)
    },
) {
    fun run(
        environment: WindowsAppEnvironment,
        replayDir: File,
    ): WindowsReplaySummary {
        val reporter = object : RecognitionDiagnosticsReporter {
            override fun report(event: RecognitionDiagnosticsEvent) {
                environment.diagnosticsSink.invoke(event)
            }
        }
        return replayRunner(reporter, replayDir)
    }
}
