/*
 * Carries a selection and its apply settings; covariant type parameters let a subtype request pass
 * as a supertype one.
 */
package com.velvitix.recognition.core.model

data class SelectionCompletionApplyRequest<out SelectionT, out PhaseT>(
    val selection: SelectionT,
    val selectionId: String,
    val ranking: Any?,
    val cancellationCheckpoint: String,
    val preferredProcessorType: String?,
    val numThreads: Int,
    val calibratedPhase: PhaseT? = null
)
