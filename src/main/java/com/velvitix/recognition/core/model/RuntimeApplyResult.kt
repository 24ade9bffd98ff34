/*
 * Records the outcome of applying a runtime selection: a status, before and after snapshots of the
 * active and prepared runtimes, the target, optional skip or blocked reasons, and event lists.
 * Every field except status and selectionId defaults to null or an empty list.
 */
package com.velvitix.recognition.core.model

data class RuntimeApplyResult(
    val status: RuntimeApplyStatus,
    val selectionId: String?,
    val activeBefore: RuntimeSummary? = null,
    val activeAfter: RuntimeSummary? = null,
    val preparedBefore: RuntimeSummary? = null,
    val preparedAfter: RuntimeSummary? = null,
    val targetRuntime: RuntimeSummary? = null,
    val phaseId: String? = null,
    val framework: String? = null,
    val runtimeType: String? = null,
    val reason: String? = null,
    val skipReason: RuntimeApplySkipReason? = null,
    val blockedReason: ModelRuntimeBusyReason? = null,
    val traceEvents: List<RuntimeTraceEvent> = emptyList(),
    val metricEvents: List<RuntimeMetricEvent> = emptyList(),
    val diagnosticsEvents: List<RuntimeDiagnosticsEvent> = emptyList(),
    val wakeupRecommendations: List<RuntimeWakeupRecommendation> = emptyList(),
)
