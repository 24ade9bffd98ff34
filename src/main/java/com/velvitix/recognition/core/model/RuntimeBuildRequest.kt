package com.velvitix.recognition.core.model

/**
 * Request to build a runtime for a selection.
 */
data class RuntimeBuildRequest<SelectionT, PhaseT>(
    val selection: SelectionT,
    val selectionId: String?,
    val preferredProcessorType: String?,
    val numThreads: Int,
    val frameworkConstraint: String?,
    val calibratedPhase: PhaseT?,
    val reason: String,
)
