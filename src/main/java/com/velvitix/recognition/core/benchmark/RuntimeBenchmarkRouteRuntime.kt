/*
 * Describes the runtime chosen for one model route: its id, framework, backend, optional precision
 * and selection contract, and an optional candidate object of generic type.
 */
package com.velvitix.recognition.core.benchmark

import com.velvitix.recognition.core.inference.ModelRouteKey
import com.velvitix.recognition.core.model.InferenceEngineSelectionContract

data class RuntimeBenchmarkRouteRuntime<RuntimeCandidate>(
    val routeKey: ModelRouteKey,
    val runtimeId: String,
    val framework: String,
    val backend: String,
    val precision: String?,
    val signature: InferenceEngineSelectionContract?,
    @Transient
    val runtimeCandidate: RuntimeCandidate? = null,
)
