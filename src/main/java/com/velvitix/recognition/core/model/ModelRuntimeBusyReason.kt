/*
 * Lists each distinct activity that can mark the model runtime as busy, one constant per cause.
 */
package com.velvitix.recognition.core.model

enum class ModelRuntimeBusyReason {
    EVALUATION_RUNTIME_PINNED,
    RECORDING_START_IN_PROGRESS,
    RECOGNITION_SESSION_ACTIVE,
    RECOGNITION_FRAME_STARTED,
    RECORDING_ACTIVE,
    ENGINE_INIT_ACTIVE,
    RUNTIME_APPLY_ACTIVE,
    PRODUCTION_RUNTIME_MUTATION_ACTIVE,
    SELECTION_COMPLETION_ACTIVE,
}
