/*
 * Runs recognition over a replay directory and collects a summary for each frame. Each call to run
 * builds a fresh pipeline with a new detector runtime, loads the provided model descriptor, starts
 * the pipeline and pulls frames with the configured route key until none remain. Every result
 * becomes a WindowsReplayFrameSummary, the pipeline is closed even when a step throws, and the
 * frame totals are summed into a WindowsReplaySummary.
 */
package com.velvitix.windows.app.replay

import com.velvitix.recognition.core.diagnostics.RecognitionDiagnosticsEvent
import com.velvitix.recognition.core.host.RecognitionDiagnosticsReporter
import com.velvitix.recognition.core.inference.ModelRouteKey
import com.velvitix.recognition.core.postprocess.toDiagnosticMap
import com.velvitix.recognition.windows.detection.DetectorModelDescriptor
import com.velvitix.recognition.windows.detection.DetectorRuntime
import com.velvitix.recognition.windows.detection.onnx.OnnxDetectorRuntime
import com.velvitix.recognition.windows.frame.ReplayFrameSource
import com.velvitix.recognition.windows.ocr.WindowsSystemOcrProcessor
import com.velvitix.recognition.windows.pipeline.WindowsRecognitionPipeline
import com.velvitix.windows.app.model.WindowsBundledOnnxModelLocator
import java.io.File

/**
 * Factories give each run its own descriptor and detector runtime, and the default reporter drops
 * every diagnostics event.
 */
class WindowsReplayRunner(
    private val modelDescriptorProvider: () -> DetectorModelDescriptor = {
        WindowsBundledOnnxModelLocator.defaultModelDescriptor()
    },
    private val detectorRuntimeFactory: () -> DetectorRuntime = { OnnxDetectorRuntime() },
    private val routeKey: ModelRouteKey = ModelRouteKey.FULL_FALLBACK,
    private val diagnosticsReporter: RecognitionDiagnosticsReporter = object : RecognitionDiagnosticsReporter {
        // Diagnostics are discarded by default.
        override fun report(event: RecognitionDiagnosticsEvent) {
        }
    }
) {
    fun run(replayDir: File): WindowsReplaySummary {
        val pipeline = WindowsRecognitionPipeline(
            frameSource = ReplayFrameSource(replayDir),
            detectorRuntime = detectorRuntimeFactory(),
            diagnosticsReporter = diagnosticsReporter,
            luaOcrProcessor = WindowsSystemOcrProcessor()
        )
        val frames = mutableListOf<WindowsReplayFrameSummary>()
        try {
            pipeline.load(modelDescriptorProvider())
            pipeline.start()
            while (true) {
                // A null result means the frame source has no more frames and ends the loop.
                val result = pipeline.processNextFrame(routeKey) ?: break
                // use closes each frame result once its summary is built, even if building the
                // summary throws.
                result.use { value ->
                    val labels = value.recognizedCards.map { card -> card.label }
                    // Both labels and detections are mapped from recognizedCards, so index i in
                    // each refers to the same card.
                    frames += WindowsReplayFrameSummary(
                        sourceId = value.frame.source.id,
                        labels = labels,
                        recognizedCount = value.recognizedCards.size,
                        routeKey = value.routeKey.wireValue,
                        planType = value.planType,
                        coordinateSpace = value.coordinateSpace,
                        detections = value.recognizedCards.map { card ->
                            WindowsReplayDetectionSummary(
                                rawLabel = card.originalLabel,
                                label = card.label,
                                confidence = card.confidence,
                                centerX = card.bounds.centerX,
                                centerY = card.bounds.centerY,
                                width = card.bounds.width,
                                height = card.bounds.height
                            )
                        },
                        display = value.displayPayload.toDiagnosticMap(),
                        postprocessErrorCode = value.postprocessResult.errorCode
                    )
                }
            }
        } finally {
            // Closes the pipeline whether the loop ends normally or load, start or a frame throws,
            // and any exception still propagates.
            pipeline.close()
        }
        // recognizedCount sums the per-frame counts, so frames with 2 and 3 cards give frameCount
        // 2 and recognizedCount 5.
        return WindowsReplaySummary(
            frameCount = frames.size,
            recognizedCount = frames.sumOf { frame -> frame.recognizedCount },
            frames = frames
        )
    }
}
