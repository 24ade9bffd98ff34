/*
 * Closed set of outcomes carried in a benchmark apply run result.
 */
package com.velvitix.recognition.core.model

/** Recognition runtime提交apply后的最终状态。 */
enum class BenchmarkApplyRunStatus {
    SCHEDULED,
    DEFERRED,
    DROPPED,
    NO_OP,
    FAILED
}
