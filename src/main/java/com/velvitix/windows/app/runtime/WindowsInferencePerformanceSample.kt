/*
 * Records timing for one recognition pass, keyed by route, with an optional model time.
 */
package com.velvitix.windows.app.runtime

data class WindowsInferencePerformanceSample(
    val observedAtMs: Long,
    val routeKey: String,
    val pipelineDurationMs: Long,
    val modelDurationMs: Long?,
    val inferencePerformed: Boolean,
)
