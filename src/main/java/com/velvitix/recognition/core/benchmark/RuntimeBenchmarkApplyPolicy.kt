/*
 * Decides whether a runtime chosen by benchmarking may replace the active runtime now, must wait
 * for idle, should be dropped, or is already in place. deferOrDropReason is the base gate, and it
 * turns the caller's state flags into one decision. canApplyAtIdleBoundary runs that gate first
 * and, only when it allows applying, compares the active routes with the selected phase so it can
 * report NO_OP. shouldActivateCalibratedReadyRefresh combines the gate from
 * ReadyRuntimeSelectionPolicy with the same route comparison and returns a plain Boolean. The
 * object holds no state, so every answer depends only on the arguments.
 */
package com.velvitix.recognition.core.benchmark

import com.velvitix.recognition.core.model.InferenceEngineSelectionContract
import com.velvitix.recognition.core.model.ReadyRuntimeSelectionPolicy

object RuntimeBenchmarkApplyPolicy {
    /**
     * 判断基准测试结果能否立即应用：运行期被固定或选择不匹配时丢弃，会话、首帧或录制进行中时推迟到空闲。
     */
    @Suppress("LongParameterList")
    fun deferOrDropReason(
        evaluationRuntimePinned: Boolean,
        sessionActive: Boolean,
        frameStarted: Boolean,
        isRecording: Boolean,
        recordingStartInProgress: Boolean,
        activeSelectionId: String?,
        benchmarkSelectionId: String,
        activeSelectionMatchesBenchmarkContract: Boolean = false,
    ): RuntimeBenchmarkApplyDecision =
        when {
            // The DROP checks come before all DEFER checks, so a pinned runtime is dropped even
            // while a session or recording is running, and waiting until idle cannot rescue it.
            evaluationRuntimePinned -> RuntimeBenchmarkApplyDecision(
                action = RuntimeBenchmarkApplyAction.DROP,
                reason = "evaluation_runtime_pinned",
            )
            activeSelectionId == null -> RuntimeBenchmarkApplyDecision(
                action = RuntimeBenchmarkApplyAction.DROP,
                reason = "active_runtime_missing",
            )
            // This drops the result only when the ids differ and the caller has not vouched for
            // contract compatibility. For example, active "a" with benchmark "b" and the flag true
            // passes through to the busy checks. The flag defaults to false, so any id difference
            // drops the result.
            activeSelectionId != benchmarkSelectionId &&
                !activeSelectionMatchesBenchmarkContract -> RuntimeBenchmarkApplyDecision(
                action = RuntimeBenchmarkApplyAction.DROP,
                reason = "selection_mismatch",
            )
            // The DEFER checks are tried in a fixed order. When several are true, only the reason
            // string records the first match, and the action is the same for all of them.
            sessionActive -> RuntimeBenchmarkApplyDecision(
                action = RuntimeBenchmarkApplyAction.DEFER_UNTIL_IDLE,
                reason = "recognition_session_active",
            )
            frameStarted -> RuntimeBenchmarkApplyDecision(
                action = RuntimeBenchmarkApplyAction.DEFER_UNTIL_IDLE,
                reason = "first_frame_started",
            )
            recordingStartInProgress -> RuntimeBenchmarkApplyDecision(
                action = RuntimeBenchmarkApplyAction.DEFER_UNTIL_IDLE,
                reason = "recording_start_in_progress",
            )
            isRecording -> RuntimeBenchmarkApplyDecision(
                action = RuntimeBenchmarkApplyAction.DEFER_UNTIL_IDLE,
                reason = "recording_active",
            )
            else -> RuntimeBenchmarkApplyDecision(
                action = RuntimeBenchmarkApplyAction.APPLY_NOW,
                reason = null,
            )
        }

    /**
     * 在空闲边界判断能否应用选中阶段；若该阶段已处于活动状态则返回 NO_OP。
     */
    @Suppress("LongParameterList")
    fun canApplyAtIdleBoundary(
        evaluationRuntimePinned: Boolean,
        sessionActive: Boolean,
        frameStarted: Boolean,
        isRecording: Boolean,
        recordingStartInProgress: Boolean,
        activeSelectionId: String?,
        benchmarkSelectionId: String,
        activeSelectionMatchesBenchmarkContract: Boolean = false,
        active: InferenceEngineSelectionContract?,
        phase: RuntimeBenchmarkCandidatePhase<*>,
    ): RuntimeBenchmarkApplyDecision {
        // The same flags are forwarded unchanged, so drop and defer reasons at the idle boundary
        // match those of deferOrDropReason.
        val boundaryDecision = deferOrDropReason(
            evaluationRuntimePinned = evaluationRuntimePinned,
            sessionActive = sessionActive,
            frameStarted = frameStarted,
            isRecording = isRecording,
            recordingStartInProgress = recordingStartInProgress,
            activeSelectionId = activeSelectionId,
            benchmarkSelectionId = benchmarkSelectionId,
            activeSelectionMatchesBenchmarkContract =
                activeSelectionMatchesBenchmarkContract,
        )
        if (boundaryDecision.action != RuntimeBenchmarkApplyAction.APPLY_NOW) {
            return boundaryDecision
        }
        // The route comparison runs only after the gate allows applying, so a busy or mismatched
        // state reports its defer or drop reason instead of NO_OP.
        if (isActivePhaseEquivalent(active = active, phase = phase)) {
            return RuntimeBenchmarkApplyDecision(
                action = RuntimeBenchmarkApplyAction.NO_OP,
                reason = "selected_phase_already_active",
            )
        }
        // Here boundaryDecision can only be APPLY_NOW with a null reason.
        return boundaryDecision
    }

    /**
     * Returns true only when the ready-refresh gate allows activation and the phase is not already
     * active. Because of short-circuit evaluation, the route comparison runs only after the gate
     * passes. Unlike canApplyAtIdleBoundary, this also takes sessionGenerationMatches and gives no
     * reason.
     */
    @Suppress("LongParameterList")
    fun shouldActivateCalibratedReadyRefresh(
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
        phase: RuntimeBenchmarkCandidatePhase<*>,
    ): Boolean =
        ReadyRuntimeSelectionPolicy.canActivateReadyRefresh(
            evaluationRuntimePinned = evaluationRuntimePinned,
            sessionActive = sessionActive,
            frameStarted = frameStarted,
            sessionGenerationMatches = sessionGenerationMatches,
            isRecording = isRecording,
            recordingStartInProgress = recordingStartInProgress,
            activeSelectionId = activeSelectionId,
            targetSelectionId = targetSelectionId,
            activeSelectionMatchesTargetContract =
                activeSelectionMatchesTargetContract,
        ) &&
            !isActivePhaseEquivalent(active = active, phase = phase)

    fun isActivePhaseEquivalent(
        active: InferenceEngineSelectionContract?,
        phase: RuntimeBenchmarkCandidatePhase<*>,
    ): Boolean {
        // 阶段中的每条路由都必须在活动路由中找到路由键、运行期 ID、框架、后端与精度都一致的对应项。
        val activePackedRoutes = active?.packedRoutes ?: emptyList()
        // A null or empty active route list never matches. The size check rejects an active list
        // shorter than the phase. A phase with no routes matches any non-empty active list,
        // because all on an empty list is true. Route key, framework and backend are compared
        // ignoring case, while runtimeId must match exactly.
        return activePackedRoutes.isNotEmpty() &&
            activePackedRoutes.size >= phase.routes.size &&
            phase.routes.all { selectedRoute ->
                activePackedRoutes.any { activeRoute ->
                    activeRoute.routeKey.equals(
                        selectedRoute.routeKey.wireValue,
                        ignoreCase = true,
                    ) &&
                        activeRoute.runtime.runtimeId == selectedRoute.runtimeId &&
                        activeRoute.runtime.framework.equals(
                            selectedRoute.framework,
                            ignoreCase = true,
                        ) &&
                        activeRoute.runtime.backend.equals(
                            selectedRoute.backend,
                            ignoreCase = true,
                        ) &&
                        normalizedRuntimeField(activeRoute.runtime.precision) ==
                        normalizedRuntimeField(selectedRoute.precision)
                }
            }
    }

    /**
     * Makes null, empty and blank precision equal as "" and ignores case and padding, so " fp16 "
     * and "FP16" both become "FP16".
     */
    private fun normalizedRuntimeField(value: String?): String =
        value
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.uppercase()
            .orEmpty()
}
