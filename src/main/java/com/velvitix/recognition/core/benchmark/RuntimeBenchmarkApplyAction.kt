/*
 * Outcomes that a benchmark apply check can return to its caller.
 */
package com.velvitix.recognition.core.benchmark

enum class RuntimeBenchmarkApplyAction {
    APPLY_NOW,
    DEFER_UNTIL_IDLE,
    DROP,
    NO_OP,
}
