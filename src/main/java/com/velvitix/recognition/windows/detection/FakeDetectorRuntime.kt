/*
 * Detector runtime that returns the same fixed card list for every frame, echoing the frame's size
 * and the requested route key, with all timing fields zero. It keeps the last loaded descriptor
 * only to require that load comes before detect. Close clears it, so detect fails after close
 * until load is called again.
 */
package com.velvitix.recognition.windows.detection

import com.velvitix.recognition.core.inference.ModelRouteKey
import com.velvitix.recognition.core.inference.RecognizedCardModel
import com.velvitix.recognition.core.inference.RouteProcessorTiming
import com.velvitix.recognition.windows.frame.FrameImage

class FakeDetectorRuntime(
    private val cards: List<RecognizedCardModel>,
) : DetectorRuntime {
    private var loadedModel: DetectorModelDescriptor? = null

    override fun load(model: DetectorModelDescriptor) {
        loadedModel = model
    }

    override fun detect(frame: FrameImage, routeKey: ModelRouteKey): DetectorRuntimeResult {
        // Throws IllegalStateException when nothing is loaded; apart from this null check, the
        // stored descriptor is never read.
        check(loadedModel != null) { "detector runtime must be loaded before detect" }
        return DetectorRuntimeResult(
            cards = cards,
            imageWidth = frame.width,
            imageHeight = frame.height,
            routeKey = routeKey,
            timing = RouteProcessorTiming(0, 0, 0, 0, 0, "fake-windows-detector"),
        )
    }

    override fun close() {
        loadedModel = null
    }
}
