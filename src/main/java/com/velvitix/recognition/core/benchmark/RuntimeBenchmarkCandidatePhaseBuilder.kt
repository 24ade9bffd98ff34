/*
 * Turns per-route executable candidates into benchmark phases, each a normalized framework,
 * backend and precision combination that runs on every required route. build checks that the
 * required routes are active, groups candidates by required route and derives the distinct keys.
 * It then picks one candidate per route and names each complete phase via buildPhaseId.
 */
package com.velvitix.recognition.core.benchmark

import com.velvitix.recognition.core.inference.ModelRouteKey

object RuntimeBenchmarkCandidatePhaseBuilder {
    /**
     * build needs every one of these routes to be active and covered in each phase when the caller
     * passes no other list.
     */
    val DEFAULT_REQUIRED_ROUTES = listOf(
        ModelRouteKey.PACKED_320,
        ModelRouteKey.PACKED_640,
        ModelRouteKey.FULL_FALLBACK
    )

    fun <RuntimeCandidate> build(
        activeRouteKeys: Set<ModelRouteKey>,
        executableCandidatesByRoute: Map<ModelRouteKey, List<RuntimeBenchmarkExecutableCandidate<RuntimeCandidate>>>,
        requiredRoutes: List<ModelRouteKey> = DEFAULT_REQUIRED_ROUTES
    ): List<RuntimeBenchmarkCandidatePhase<RuntimeCandidate>> {
        // Any inactive required route yields no phases at all, even when candidates exist for it.
        if (!activeRouteKeys.containsAll(requiredRoutes)) {
            return emptyList()
        }

        // A route missing from the map gets an empty list, so every phase lacks that route and is
        // later dropped.
        val routeCandidates = requiredRoutes.associateWith { routeKey ->
            executableCandidatesByRoute[routeKey].orEmpty()
        }
        // A phase is kept only when every required route has a candidate with the same key.
        return routeCandidates.values
            .flatten()
            .map { candidate -> PhaseKey.from(candidate.framework, candidate.backend, candidate.precision) }
            .distinct()
            .mapNotNull { phaseKey ->
                val routes = requiredRoutes.mapNotNull { routeKey ->
                    val candidate = routeCandidates[routeKey]
                        .orEmpty()
                        .firstOrNull { candidate ->
                            PhaseKey.from(candidate.framework, candidate.backend, candidate.precision) == phaseKey
                        }
                        ?: return@mapNotNull null
                    // Takes framework, backend and precision from the normalized phase key, and
                    // the rest from the first matching candidate in the route's list.
                    RuntimeBenchmarkRouteRuntime(
                        routeKey = routeKey,
                        runtimeId = candidate.runtimeId,
                        framework = phaseKey.framework,
                        backend = phaseKey.backend,
                        precision = phaseKey.precision,
                        signature = candidate.signature,
                        runtimeCandidate = candidate.runtimeCandidate
                    )
                }
                // The labelled return above only skips that route, so this size check is what
                // drops incomplete phases.
                routes.takeIf { it.size == requiredRoutes.size }?.let { runtimeRoutes ->
                    RuntimeBenchmarkCandidatePhase(
                        phaseId = buildPhaseId(phaseKey, runtimeRoutes),
                        framework = phaseKey.framework,
                        backend = phaseKey.backend,
                        precision = phaseKey.precision,
                        routes = runtimeRoutes
                    )
                }
            }
    }

    private fun buildPhaseId(
        phaseKey: PhaseKey,
        routes: List<RuntimeBenchmarkRouteRuntime<*>>
    ): String {
        // Sorting makes the id independent of requiredRoutes order; for example FW, GPU, null
        // precision and routes a=r1 and b=r2 give FW|GPU|default|a=r1|b=r2.
        val routePart = routes
            .sortedBy { it.routeKey.wireValue }
            .joinToString(separator = "|") { route -> "${route.routeKey.wireValue}=${route.runtimeId}" }
        return listOf(
            phaseKey.framework,
            phaseKey.backend,
            phaseKey.precision ?: "default",
            routePart
        ).joinToString(separator = "|")
    }

    private data class PhaseKey(
        val framework: String,
        val backend: String,
        val precision: String?
    ) {
        companion object {
            /**
             * Trimming and uppercasing merge " gpu " with "GPU"; a blank precision becomes null,
             * which ids show as default.
             */
            fun from(framework: String, backend: String, precision: String): PhaseKey {
                return PhaseKey(
                    framework = framework.trim().uppercase(),
                    backend = backend.trim().uppercase(),
                    precision = precision.trim().takeIf { it.isNotBlank() }?.uppercase()
                )
            }
        }
    }
}
