package com.velvitix.recognition.core.model

/**
 * Result of a runtime build attempt.
 */
data class RuntimeBuildResult(
    val status: RuntimeBuildStatus,
    val selectionId: String?,
    val targetRuntime: RuntimeSummary? = null,
    val phaseId: String? = null,
    val framework: String? = null,
    val runtimeType: String? = null,
    val reason: String? = null,
    val traceEvents: List<RuntimeTraceEvent> = emptyList(),
    val metricEvents: List<RuntimeMetricEvent> = emptyList(),
    val diagnosticsEvents: List<RuntimeDiagnosticsEvent> = emptyList(),
)
