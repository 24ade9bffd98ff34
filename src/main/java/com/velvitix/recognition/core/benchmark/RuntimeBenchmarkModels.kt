/*
 * Matches route runtimes to benchmark identities and orders candidate results so that usable,
 * faster candidates come first.
 */
package com.velvitix.recognition.core.benchmark

/**
 * The runtimeId must match exactly, framework and backend ignore case, and precision is compared
 * after normalization, so null equals blank.
 */
fun RuntimeBenchmarkRouteRuntime<*>.matchesRuntimeIdentity(
    candidate: RuntimeBenchmarkRuntimeIdentity
): Boolean =
    candidate.runtimeId == runtimeId &&
        candidate.framework.equals(framework, ignoreCase = true) &&
        candidate.backend.equals(backend, ignoreCase = true) &&
        candidate.precision.normalizedOptional() == precision.normalizedOptional()

fun <RuntimeCandidate> List<RuntimeBenchmarkCandidateResult<RuntimeCandidate>>.sortedByRuntimeBenchmarkPreference():
    List<RuntimeBenchmarkCandidateResult<RuntimeCandidate>> =
    sortedWith(
        compareBy<RuntimeBenchmarkCandidateResult<RuntimeCandidate>> {
            // The key false sorts before true, so any failed or quality-failing result lands after
            // every passing one, whatever its latency; ties break on lower p50.
            it.failureReason != null || !it.quality.passed
        }.thenBy { it.phaseLatencyP50Ms }
    )

/**
 * Null, blank and whitespace-only values all become empty, and " fp16 " becomes "FP16".
 */
private fun String?.normalizedOptional(): String =
    this?.trim()?.takeIf(String::isNotBlank)?.uppercase().orEmpty()
