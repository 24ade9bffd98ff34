/*
 * Holds everything one recognition pass produced for a frame: the captured frame, a possibly
 * separate model input frame, recognized cards, postprocess and display output, route and
 * diagnostics. The object owns the frame images, so callers read its fields and then close it to
 * release them, and later close calls do nothing.
 */
package com.velvitix.recognition.windows.pipeline

import com.velvitix.recognition.core.inference.CardSuitRecognitionDiagnostic
import com.velvitix.recognition.core.inference.ModelRouteKey
import com.velvitix.recognition.core.inference.RecognizedCardModel
import com.velvitix.recognition.core.inference.SpecialCardScanStats
import com.velvitix.recognition.core.pipeline.RecognitionObservation
import com.velvitix.recognition.core.postprocess.DisplayPayload
import com.velvitix.recognition.core.postprocess.PostprocessResult
import com.velvitix.recognition.windows.detection.onnx.WindowsWhiteboardScan
import com.velvitix.recognition.windows.frame.FrameImage
import java.util.concurrent.atomic.AtomicBoolean

/**
 * By default modelInputFrame is the very same object as frame, and rawRecognizedCount is the size
 * of recognizedCards unless another count is passed.
 */
class WindowsRecognitionPipelineResult(
    val frame: FrameImage,
    val modelInputFrame: FrameImage = frame,
    val frameIndex: Long = 0L,
    val recognizedCards: List<RecognizedCardModel>,
    val rawRecognizedCount: Int = recognizedCards.size,
    val observation: RecognitionObservation,
    val postprocessResult: PostprocessResult,
    val displayPayload: DisplayPayload,
    val routeKey: ModelRouteKey = ModelRouteKey.LEGACY_FULL,
    val preprocessDiagnostics: Map<String, Any?> = emptyMap(),
    val planType: String? = null,
    val coordinateSpace: String = "full_frame",
    val fallbackReason: String? = null,
    val inferencePerformed: Boolean = true,
    val performanceMetrics: WindowsInferencePerformanceMetrics? = null,
    val captureDiagnostics: Map<String, Any?> = emptyMap(),
    val cardSuitDiagnostics: List<CardSuitRecognitionDiagnostic> = emptyList(),
    val eagleScan: SpecialCardScanStats = SpecialCardScanStats(),
    val dragonScan: SpecialCardScanStats = SpecialCardScanStats(),
    val whiteboardScan: WindowsWhiteboardScan? = null
) : AutoCloseable {
    private val released = AtomicBoolean(false)

    // Releases the frames only once; the source frame is skipped when it is the model input itself.
    override fun close() {
        // compareAndSet lets exactly one caller, even among racing threads, move the flag from
        // false to true; every other call returns here, so no frame is closed twice.
        if (!released.compareAndSet(false, true)) return
        modelInputFrame.close()
        if (frame !== modelInputFrame) {
            frame.close()
        }
    }
}
