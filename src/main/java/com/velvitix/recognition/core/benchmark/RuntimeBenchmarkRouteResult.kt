/*
 * Holds one route's benchmark outcome: a p50 time in milliseconds beside the raw measured times,
 * the predictions, and a nullable failure reason.
 */
package com.velvitix.recognition.core.benchmark

import com.velvitix.recognition.core.inference.ModelRouteKey

data class RuntimeBenchmarkRouteResult(
    val routeKey: ModelRouteKey,
    val p50Ms: Double,
    val measuredMs: List<Long>,
    val predictions: List<RuntimeBenchmarkPrediction>,
    val failureReason: String?,
)
