/*
 * Pairs a route key string with the inference engine selection contract chosen for it.
 */
package com.velvitix.recognition.core.model

data class PackedRouteRuntimeSelectionContract(
    val routeKey: String,
    val runtime: InferenceEngineSelectionContract,
)
