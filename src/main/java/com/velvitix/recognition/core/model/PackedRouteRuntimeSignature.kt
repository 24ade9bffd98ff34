/*
 * Pairs a route key string with the inference engine selection signature recorded for it.
 */
package com.velvitix.recognition.core.model

data class PackedRouteRuntimeSignature(
    val routeKey: String,
    val runtime: InferenceEngineSelectionSignature,
)
