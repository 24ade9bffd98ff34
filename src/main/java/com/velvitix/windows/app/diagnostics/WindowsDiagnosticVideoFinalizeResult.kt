/*
 * Summarizes one finalize attempt: a status plus backend, stage, hresult text and frame, duration
 * and size counters, all zero or null unless set.
 */
package com.velvitix.windows.app.diagnostics

data class WindowsDiagnosticVideoFinalizeResult(
    val status: WindowsDiagnosticVideoFinalizeStatus,
    val backend: String = "media_foundation",
    val stage: String? = null,
    val hresult: String? = null,
    val encodedFrames: Long = 0L,
    val replacedFrames: Long = 0L,
    val droppedFrames: Long = 0L,
    val sourceDurationMs: Long = 0L,
    val finalizeDurationMs: Long = 0L,
    val fileSizeBytes: Long = 0L
) {
    /**
     * True only for SUCCESS, so NO_FRAMES and every other status count as unsuccessful.
     */
    val successful: Boolean
        get() = status == WindowsDiagnosticVideoFinalizeStatus.SUCCESS
}
