/*
 * Holds timing figures in milliseconds: the overall pipeline duration, plus detector stage timings
 * that may each be null.
 */
package com.velvitix.recognition.windows.pipeline

data class WindowsInferencePerformanceMetrics(
    val pipelineDurationMs: Long,
    val detectorTotalMs: Long?,
    val detectorInferenceMs: Long?,
    val detectorPreprocessMs: Long?,
    val detectorPostprocessMs: Long?,
)
