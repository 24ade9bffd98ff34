/*
 * Decides whether a benchmark candidate phase can run. It returns the phase unchanged only when
 * the packed selection is complete, the phase has routes, every route key is active, and each
 * route matches at least one executable runtime identity. Otherwise it returns null.
 */
package com.velvitix.recognition.core.benchmark

import com.velvitix.recognition.core.inference.ModelRouteKey

internal object RuntimeBenchmarkPhaseSelectionPolicy {
    fun <RuntimeCandidate> applicablePhase(
        isCompletePackedSelection: Boolean,
        activeRouteKeys: Set<ModelRouteKey>,
        phase: RuntimeBenchmarkCandidatePhase<RuntimeCandidate>,
        executableRuntimeIdentities: (RuntimeBenchmarkRouteRuntime<RuntimeCandidate>) -> List<RuntimeBenchmarkRuntimeIdentity>,
    ): RuntimeBenchmarkCandidatePhase<RuntimeCandidate>? {
        if (!isCompletePackedSelection) return null
        if (phase.routes.isEmpty()) return null

        val routeRuntimes = phase.routes.associateBy { it.routeKey }
        // Duplicate route keys collapse in the map, so only key coverage is checked here.
        if (!activeRouteKeys.containsAll(routeRuntimes.keys)) return null
        val everyRouteExecutable = phase.routes.all { routeRuntime ->
            executableRuntimeIdentities(routeRuntime).any { identity ->
                routeRuntime.matchesRuntimeIdentity(identity)
            }
        }
        return if (everyRouteExecutable) phase else null
    }

}
