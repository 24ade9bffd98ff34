/*
 * Reasons the pipeline is skipped: processor absent or not ready.
 */
package com.velvitix.recognition.core.inference

enum class PipelineSkipReason {
    PROCESSOR_MISSING,
    PROCESSOR_NOT_READY,
}
