/*
 * Chooses what to do with a prepared inference engine selection: nothing, activate it now, or wait
 * until recording is idle. Checks run in a fixed order. A missing prepared selection comes first,
 * then a missing usable runtime, then whether the selection id changed or
 * shouldReinitializeRuntime asks for a reload.
 */
package com.velvitix.recognition.core.model

object PreparedSelectionActivationPolicy {
    fun decidePreparedSelectionAction(
        isRecording: Boolean,
        active: InferenceEngineSelectionContract?,
        prepared: InferenceEngineSelectionContract?,
        hasUsableActiveRuntime: Boolean = active != null,
        activeSelectionId: String? = null,
        preparedSelectionId: String? = null,
    ): PreparedSelectionAction {
        if (prepared == null) {
            return PreparedSelectionAction.NO_OP
        }
        // This is checked before isRecording, so with no usable runtime the prepared selection
        // activates even mid-recording; by default the runtime counts as usable whenever active is
        // non-null.
        if (!hasUsableActiveRuntime) {
            return PreparedSelectionAction.ACTIVATE_NOW
        }

        // A null or blank id on either side counts as unchanged, so active "a" with prepared null
        // gives false and only the reinitialize check can cause an action.
        val selectionChanged = activeSelectionId.isNullOrBlank().not() &&
            preparedSelectionId.isNullOrBlank().not() &&
            activeSelectionId != preparedSelectionId
        val requiresReinitializeForSameSelection = shouldReinitializeRuntime(
            active,
            prepared,
        )
        if (!selectionChanged && !requiresReinitializeForSameSelection) {
            return PreparedSelectionAction.NO_OP
        }
        return if (isRecording) {
            PreparedSelectionAction.DEFER_UNTIL_SESSION_IDLE
        } else {
            PreparedSelectionAction.ACTIVATE_NOW
        }
    }
}
