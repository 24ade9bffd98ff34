/*
 * Holds one candidate phase's benchmark outcome; a non-null failureReason or failed quality ranks
 * it behind passing results.
 */
package com.velvitix.recognition.core.benchmark

data class RuntimeBenchmarkCandidateResult<RuntimeCandidate>(
    val phase: RuntimeBenchmarkCandidatePhase<RuntimeCandidate>,
    val quality: RuntimeBenchmarkQualityResult,
    val routeResults: List<RuntimeBenchmarkRouteResult>,
    val phaseLatencyP50Ms: Double,
    val failureReason: String?
)
