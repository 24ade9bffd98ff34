/*
 * Immutable record of one live recognition session's state: its phase, capture window and timing,
 * frame progress, the latest recognition, pipeline and error results, and capture backend health,
 * with an idle starting value.
 */
package com.velvitix.windows.app.runtime

/**
 * Only the first eight fields lack defaults, so a caller must supply those and may omit the rest;
 * data class copy lets each new snapshot be made from the previous one with a few fields changed.
 */
data class WindowsLiveRecognitionSessionSnapshot(
    val phase: WindowsLiveRecognitionSessionPhase,
    val captureWindowId: String?,
    val startedAtMs: Long?,
    val stoppedAtMs: Long?,
    val processedFrameCount: Long,
    val lastFrameAtMs: Long?,
    val lastErrorCode: WindowsLiveRecognitionErrorCode?,
    val lastErrorMessage: String?,
    val lastRecognizedCount: Int = 0,
    val lastRecognizedLabels: List<String> = emptyList(),
    val lastDisplaySummary: Map<String, Any?> = emptyMap(),
    val lastPipelineError: String? = null,
    val lastPostprocessError: String? = null,
    val lastRouteKey: String? = null,
    val lastPreprocessSummary: Map<String, Any?> = emptyMap(),
    val captureBackend: String? = null,
    val captureStrategy: String? = null,
    val captureSemantics: String? = null,
    val captureDegraded: Boolean = false,
    val captureDegradedReason: String? = null,
    val captureRecoveryCount: Int = 0,
) {
    companion object {
        /**
         * Builds the starting snapshot: IDLE phase, zero processed frames, every nullable field
         * null, and the defaulted lists, maps, counters and flag left empty, zero or false.
         */
        fun idle(): WindowsLiveRecognitionSessionSnapshot = WindowsLiveRecognitionSessionSnapshot(
            phase = WindowsLiveRecognitionSessionPhase.IDLE,
            captureWindowId = null,
            startedAtMs = null,
            stoppedAtMs = null,
            processedFrameCount = 0,
            lastFrameAtMs = null,
            lastErrorCode = null,
            lastErrorMessage = null,
        )
    }
}
