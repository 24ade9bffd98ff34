/*
 * Sealed outcomes of applying a runtime selection, and each one exposes selectionId, so a when
 * over a result can handle all four cases without an else branch.
 */
package com.velvitix.recognition.core.model

sealed class ModelRuntimeApplyResult {
    abstract val selectionId: String?

    data class Applied(
        override val selectionId: String?,
        val activeSummary: String?
    ) : ModelRuntimeApplyResult()

    data class Prepared(
        override val selectionId: String?,
        val preparedSummary: String?
    ) : ModelRuntimeApplyResult()

    /**
     * Holds the ModelRuntimeBusyReason that blocked the apply, next to the active summary if there
     * is one.
     */
    data class Deferred(
        override val selectionId: String?,
        val blockedReason: ModelRuntimeBusyReason,
        val activeSummary: String?
    ) : ModelRuntimeApplyResult()

    /**
     * Gives a free-text reason in place of a summary.
     */
    data class Failed(
        override val selectionId: String?,
        val reason: String
    ) : ModelRuntimeApplyResult()
}
