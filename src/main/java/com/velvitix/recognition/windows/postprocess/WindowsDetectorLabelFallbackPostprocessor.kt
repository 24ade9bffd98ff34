/*
 * Gives a result made only from the detector's card labels, without running any script. Each call
 * reports a degraded status, this source's name and the label count. It also always sets the same
 * error code and message.
 */
package com.velvitix.recognition.windows.postprocess

import com.velvitix.recognition.core.pipeline.RecognitionObservation
import com.velvitix.recognition.core.postprocess.DisplayPayload
import com.velvitix.recognition.core.postprocess.PostprocessResult
import com.velvitix.recognition.core.postprocess.RecognitionPostprocessor

class WindowsDetectorLabelFallbackPostprocessor : RecognitionPostprocessor {
    /**
     * Labels keep the detector's order; display_label_count equals the number of recognized cards,
     * so zero cards give an empty list and a count of 0.
     */
    override fun process(observation: RecognitionObservation): PostprocessResult {
        val labels = observation.recognizedCards.map { it.label }
        return PostprocessResult(
            displayPayload = DisplayPayload(
                availableCardLabelsOverride = labels,
            ),
            diagnostics = mapOf(
                "postprocess_status" to "degraded",
                "postprocess_source" to "windows_detector_label_fallback",
                "display_label_count" to labels.size,
            ),
            errorCode = "windows_lua_postprocess_unavailable",
            errorMessage = "Windows Lua postprocess runtime is not wired",
        )
    }
}
