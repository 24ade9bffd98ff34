/*
 * Three side-effect kinds share one shape, an event name plus properties defaulting to an empty
 * map; only the subclass type tells them apart, so a `when` over this sealed class can be
 * exhaustive.
 */
package com.velvitix.recognition.core.model

sealed class BenchmarkApplySideEffect {
    data class Trace(
        val event: String,
        val properties: Map<String, Any?> = emptyMap()
    ) : BenchmarkApplySideEffect()

    data class Metric(
        val event: String,
        val properties: Map<String, Any?> = emptyMap()
    ) : BenchmarkApplySideEffect()

    data class Diagnostics(
        val event: String,
        val properties: Map<String, Any?> = emptyMap()
    ) : BenchmarkApplySideEffect()
}
