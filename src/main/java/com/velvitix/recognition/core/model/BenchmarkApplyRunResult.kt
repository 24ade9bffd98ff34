package com.velvitix.recognition.core.model

/** 一次apply最终如何被运行时处理。 */
data class BenchmarkApplyRunResult(
    val status: BenchmarkApplyRunStatus,
    val selectionId: String?,
    val phaseId: String? = null,
    val source: String? = null,
    val reason: String? = null,
    val sideEffects: List<BenchmarkApplySideEffect> = emptyList(),
    val consumePending: Boolean = false
)
