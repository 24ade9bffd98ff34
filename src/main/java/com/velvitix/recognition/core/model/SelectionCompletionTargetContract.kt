/*
 * Pairs a selection id with whether it is a complete packed selection.
 */
package com.velvitix.recognition.core.model

data class SelectionCompletionTargetContract(
    val selectionId: String,
    val isCompletePackedSelection: Boolean
)
