/*
 * Pairs an apply action with its reason code; the policy gives APPLY_NOW a null reason.
 */
package com.velvitix.recognition.core.benchmark

data class RuntimeBenchmarkApplyDecision(
    val action: RuntimeBenchmarkApplyAction,
    val reason: String?,
)
