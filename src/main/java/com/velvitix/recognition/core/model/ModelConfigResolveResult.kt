/*
 * Holds the outcome of one model-config resolution: its source, time in milliseconds, optional
 * strategy identity, and resolved routes, runtimes and diagnostics.
 */
package com.velvitix.recognition.core.model

/**
 * The strategy fields may be null, and the lists and map default to empty.
 */
data class ModelConfigResolveResult(
    val source: String,
    val resolvedAtMs: Long,
    val strategyId: String?,
    val strategyVersion: String?,
    val strategyContentDigest: String?,
    val routes: List<ModelRouteDescriptor> = emptyList(),
    val runtimes: List<ModelRuntimeDescriptor> = emptyList(),
    val diagnostics: Map<String, Any?> = emptyMap()
)
