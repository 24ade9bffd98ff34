/*
 * Holds one benchmark phase: a framework, backend and precision combination plus its per-route
 * runtimes.
 */
package com.velvitix.recognition.core.benchmark

data class RuntimeBenchmarkCandidatePhase<RuntimeCandidate>(
    val phaseId: String,
    val framework: String,
    val backend: String,
    val precision: String?,
    val routes: List<RuntimeBenchmarkRouteRuntime<RuntimeCandidate>>
)
