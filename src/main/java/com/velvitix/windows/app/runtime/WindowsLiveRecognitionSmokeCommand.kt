/*
 * Runs a short live recognition check against one or more capture windows and summarizes what the
 * pipeline produced. run validates the request, picks candidate windows from the window list port
 * and tries them in order through runWindow until one yields a processed frame. runWindow builds a
 * fresh recognition pipeline for that window from the injected factories, loads the model, starts
 * it, pulls up to the requested number of frames and then closes it. Outcomes come back as
 * PROCESSED, SKIPPED or FAILED result values rather than exceptions, except for throwables that
 * are not RuntimeException.
 */
package com.velvitix.windows.app.runtime

import com.velvitix.recognition.core.diagnostics.RecognitionDiagnosticsEvent
import com.velvitix.recognition.core.host.RecognitionDiagnosticsReporter
import com.velvitix.recognition.core.inference.ModelRouteKey
import com.velvitix.recognition.core.postprocess.RecognitionPostprocessor
import com.velvitix.recognition.windows.capture.WindowsCaptureBackendFactory
import com.velvitix.recognition.windows.capture.WindowsCaptureBounds
import com.velvitix.recognition.windows.capture.WindowsCaptureWindowInfo
import com.velvitix.recognition.windows.capture.WindowsGraphicsCaptureBackend
import com.velvitix.recognition.windows.capture.WindowsWindowCaptureFrameSource
import com.velvitix.recognition.windows.detection.DetectorModelDescriptor
import com.velvitix.recognition.windows.detection.DetectorRuntime
import com.velvitix.recognition.windows.detection.onnx.OnnxDetectorRuntime
import com.velvitix.recognition.windows.frame.FrameSource
import com.velvitix.recognition.windows.ocr.WindowsLuaOcrProcessor
import com.velvitix.recognition.windows.ocr.WindowsSystemOcrProcessor
import com.velvitix.recognition.windows.pipeline.WindowsRecognitionPipeline
import com.velvitix.recognition.windows.postprocess.WindowsBusinessLuaPostprocessor
import com.velvitix.windows.app.model.WindowsBundledOnnxModelLocator

/**
 * Each collaborator is a constructor parameter with a default. The factories are invoked once per
 * window attempt, so each attempt gets its own frame source, capture backend, detector runtime and
 * postprocessor, while the diagnostics reporter and OCR processor instances are shared across
 * attempts.
 */
class WindowsLiveRecognitionSmokeCommand(
    private val windowListPort: WindowsCaptureWindowListPort = WindowsCaptureWindowRepository(),
    private val captureBackendFactory: () -> WindowsGraphicsCaptureBackend = WindowsCaptureBackendFactory()::create,
    private val frameSourceFactory: (WindowsCaptureWindowOption) -> FrameSource = { option ->
        WindowsWindowCaptureFrameSource(
            window = WindowsCaptureWindowInfo(
                id = option.id,
                title = option.title,
                processName = option.processName,
                bounds = WindowsCaptureBounds(left = 0, top = 0, width = 1, height = 1),
                capturable = true,
            ),
            backend = captureBackendFactory(),
        )
    },
    private val detectorRuntimeFactory: () -> DetectorRuntime = { OnnxDetectorRuntime() },
    private val modelDescriptorProvider: () -> DetectorModelDescriptor = { WindowsBundledOnnxModelLocator.defaultModelDescriptor() },
    private val routeKey: ModelRouteKey = ModelRouteKey.FULL_FALLBACK,
    private val postprocessorFactory: () -> RecognitionPostprocessor = {
        WindowsBusinessLuaPostprocessor(WindowsClasspathLuaScriptSource())
    },
    private val diagnosticsReporter: RecognitionDiagnosticsReporter = object : RecognitionDiagnosticsReporter {
        // The default reporter discards every diagnostics event.
        override fun report(event: RecognitionDiagnosticsEvent) = Unit
    },
    private val luaOcrProcessor: WindowsLuaOcrProcessor = WindowsSystemOcrProcessor(),
) {
    // Returns the result of the first candidate window that processes at least one frame,
    // otherwise the failure result of the last window tried.
    fun run(request: WindowsLiveRecognitionSmokeRequest): WindowsLiveRecognitionSmokeResult {
        // Zero or negative frame counts are rejected before any window is listed, so no capture is
        // started.
        if (request.frameCount <= 0) {
            return WindowsLiveRecognitionSmokeResult(
                status = WindowsLiveRecognitionSmokeStatus.FAILED,
                message = "frame count must be positive",
            )
        }

        // firstCapturable takes precedence over windowId, and with it every listed window becomes
        // a candidate in the order the port returns them.
        val candidates = if (request.firstCapturable) {
            windowListPort.listCaptureWindows()
        } else if (!request.windowId.isNullOrBlank()) {
            // Matches the id exactly. A null or blank id with firstCapturable false yields no
            // candidates and so a SKIPPED result.
            windowListPort.listCaptureWindows().filter { it.id == request.windowId }
        } else {
            emptyList()
        }
        if (candidates.isEmpty()) {
            return WindowsLiveRecognitionSmokeResult(
                status = WindowsLiveRecognitionSmokeStatus.SKIPPED,
                message = "no capturable windows",
            )
        }

        var lastFailure: WindowsLiveRecognitionSmokeResult? = null
        // Example: with three candidates where the first fails to load and the second processes
        // frames, the second's result is returned and the third is never tried.
        for (window in candidates) {
            val result = runWindow(window, request.frameCount)
            if (result.status == WindowsLiveRecognitionSmokeStatus.PROCESSED) {
                return result
            }
            lastFailure = result
        }
        return lastFailure ?: WindowsLiveRecognitionSmokeResult(
            status = WindowsLiveRecognitionSmokeStatus.FAILED,
            message = "no frame processed",
        )
    }

    private fun runWindow(
        window: WindowsCaptureWindowOption,
        frameCount: Int,
    ): WindowsLiveRecognitionSmokeResult {
        val pipeline = WindowsRecognitionPipeline(
            frameSource = frameSourceFactory(window),
            detectorRuntime = detectorRuntimeFactory(),
            diagnosticsReporter = diagnosticsReporter,
            postprocessor = postprocessorFactory(),
            luaOcrProcessor = luaOcrProcessor,
        )
        try {
            // The model is loaded before start. A RuntimeException from either step becomes a
            // FAILED result for this window, and run then moves on to the next candidate.
            pipeline.load(modelDescriptorProvider())
            pipeline.start()
            var processedFrames = 0
            var frameWidth: Int? = null
            var frameHeight: Int? = null
            var recognizedCardLabels: List<String> = emptyList()
            var displayLabels: List<String> = emptyList()
            var postprocessErrorCode: String? = null
            // Exactly frameCount attempts are made, and a null from processNextFrame counts as an
            // attempt without a processed frame: 10 requested with 3 nulls gives processedFrames
            // 7.
            repeat(frameCount) {
                // use closes each processed result once its values are copied out, so only plain
                // values outlive the block.
                pipeline.processNextFrame(routeKey)?.use { processed ->
                    processedFrames += 1
                    // Width and height are taken from the first processed frame only.
                    if (frameWidth == null) {
                        frameWidth = processed.frame.width
                        frameHeight = processed.frame.height
                    }
                    // These three values are overwritten on every processed frame, so the result
                    // reports the last frame. A null display override becomes an empty list.
                    recognizedCardLabels = processed.recognizedCards.map { it.label }
                    displayLabels = processed.displayPayload.availableCardLabelsOverride.orEmpty()
                    postprocessErrorCode = processed.postprocessResult.errorCode
                }
            }
            // Every attempt returned null, so this window counts as a failure and run can try the
            // next one.
            if (processedFrames == 0) {
                return WindowsLiveRecognitionSmokeResult(
                    status = WindowsLiveRecognitionSmokeStatus.FAILED,
                    message = "no frame processed",
                    windowId = window.id,
                    requestedFrameCount = frameCount,
                )
            }
            return WindowsLiveRecognitionSmokeResult(
                status = WindowsLiveRecognitionSmokeStatus.PROCESSED,
                message = "processed",
                windowId = window.id,
                requestedFrameCount = frameCount,
                processedFrameCount = processedFrames,
                firstFrameWidth = frameWidth,
                firstFrameHeight = frameHeight,
                lastRecognizedCount = recognizedCardLabels.size,
                lastRecognizedLabels = recognizedCardLabels,
                lastDisplayLabels = displayLabels,
                lastPostprocessErrorCode = postprocessErrorCode,
            )
        } catch (error: RuntimeException) {
            // Only RuntimeException is converted into a result. When the exception has no message,
            // its simple class name is used instead.
            return WindowsLiveRecognitionSmokeResult(
                status = WindowsLiveRecognitionSmokeStatus.FAILED,
                message = error.message ?: error.javaClass.simpleName,
                windowId = window.id,
                requestedFrameCount = frameCount,
            )
        } finally {
            // Runs on every exit, including the returns inside try, so the pipeline is closed
            // before the result reaches run.
            pipeline.close()
        }
    }
}
