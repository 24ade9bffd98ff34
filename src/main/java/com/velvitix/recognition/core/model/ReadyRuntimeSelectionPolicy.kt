/*
 * Decides whether a ready runtime refresh may be activated. canActivateReadyRefresh checks that
 * nothing is pinned, active, started or recording and that the active selection matches the
 * target, and shouldActivateReadyRefresh then adds a priority check on the two selection
 * contracts.
 */
package com.velvitix.recognition.core.model

object ReadyRuntimeSelectionPolicy {
    fun canActivateReadyRefresh(
        evaluationRuntimePinned: Boolean,
        sessionActive: Boolean,
        frameStarted: Boolean,
        sessionGenerationMatches: Boolean,
        isRecording: Boolean,
        recordingStartInProgress: Boolean,
        activeSelectionId: String?,
        targetSelectionId: String,
        activeSelectionMatchesTargetContract: Boolean = false,
    ): Boolean {
        // Each guard returns false early, and only when all pass does the selection comparison
        // decide; because targetSelectionId is non-null, a null activeSelectionId can pass only
        // through activeSelectionMatchesTargetContract.
        if (evaluationRuntimePinned) return false
        if (sessionActive) return false
        if (frameStarted) return false
        if (!sessionGenerationMatches) return false
        if (recordingStartInProgress) return false
        if (isRecording) return false
        return activeSelectionId == targetSelectionId || activeSelectionMatchesTargetContract
    }

    fun shouldActivateReadyRefresh(
        evaluationRuntimePinned: Boolean,
        sessionActive: Boolean,
        frameStarted: Boolean,
        sessionGenerationMatches: Boolean,
        isRecording: Boolean,
        recordingStartInProgress: Boolean,
        activeSelectionId: String?,
        targetSelectionId: String,
        activeSelectionMatchesTargetContract: Boolean = false,
        active: InferenceEngineSelectionContract?,
        target: InferenceEngineSelectionContract?,
    ): Boolean {
        val idleOk = canActivateReadyRefresh(
            evaluationRuntimePinned,
            sessionActive,
            frameStarted,
            sessionGenerationMatches,
            isRecording,
            recordingStartInProgress,
            activeSelectionId,
            targetSelectionId,
            activeSelectionMatchesTargetContract,
        )
        return idleOk && hasHigherRuntimePriority(active, target)
    }

    private fun hasHigherRuntimePriority(
        active: InferenceEngineSelectionContract?,
        target: InferenceEngineSelectionContract?,
    ): Boolean {
        // A missing target never wins and a missing active contract always does; if either
        // priority is null the result is false. For example, active priority 1 and target priority
        // 2 passes the comparison, and shouldReinitializeRuntime must still return true.
        if (target == null) return false
        if (active == null) return true
        val activePriority = active.runtimePriority ?: return false
        val targetPriority = target.runtimePriority ?: return false
        return targetPriority > activePriority && shouldReinitializeRuntime(active, target)
    }
}
