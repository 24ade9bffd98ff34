/*
 * Contract for a closable detector backend: load a model or a route map, then call detect per
 * frame and route key; diagnostics default to empty.
 */
package com.velvitix.recognition.windows.detection

import com.velvitix.recognition.core.inference.ModelRouteKey
import com.velvitix.recognition.windows.frame.FrameImage

interface DetectorRuntime : AutoCloseable {
    fun load(model: DetectorModelDescriptor)
    fun loadRoutes(models: Map<ModelRouteKey, DetectorModelDescriptor>) {
        // The default accepts exactly one route; an empty or multi-entry map throws
        // IllegalArgumentException before load runs.
        require(models.size == 1) { "Detector runtime does not support multiple model routes" }
        load(models.values.single())
    }
    fun detect(frame: FrameImage, routeKey: ModelRouteKey): DetectorRuntimeResult
    fun runtimeDiagnostics(): Map<String, Any> = emptyMap()
    override fun close()
}
