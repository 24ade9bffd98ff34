/*
 * Holds one runtime benchmark result: the selected phase, framework, backend, precision and median
 * (p50) latency in milliseconds.
 */
package com.velvitix.windows.app.diagnostics

/**
 * Every field defaults to false or null, so a no-argument instance reports available as false.
 */
data class WindowsDiagnosticRuntimeBenchmarkSnapshot(
    val available: Boolean = false,
    val assetId: String? = null,
    val schemaVersion: Int? = null,
    val selectedPhaseId: String? = null,
    val selectedFramework: String? = null,
    val selectedBackend: String? = null,
    val selectedPrecision: String? = null,
    val selectedLatencyP50Ms: Double? = null,
    val candidateCount: Int? = null,
    val source: String? = null,
    val createdAtMs: Long? = null,
)
