/*
 * Records which capture backend and strategy are in use, whether capture is degraded and why, how
 * many recoveries happened, and the session phase.
 */
package com.velvitix.recognition.windows.capture

data class WindowsCaptureBackendStatus(
    val backend: WindowsCaptureBackendKind,
    val strategy: String,
    val semantics: WindowsCaptureSemantics,
    val degraded: Boolean,
    val degradedReason: String? = null,
    val recoveryCount: Int = 0,
    val phase: WindowsCaptureSessionPhase = WindowsCaptureSessionPhase.IDLE,
) {
    companion object {
        /**
         * Default status for frames that report none: not degraded, zero recoveries, and phase
         * IDLE.
         */
        val UNKNOWN = WindowsCaptureBackendStatus(
            backend = WindowsCaptureBackendKind.UNKNOWN,
            strategy = "unknown",
            semantics = WindowsCaptureSemantics.UNKNOWN,
            degraded = false,
        )
    }
}
