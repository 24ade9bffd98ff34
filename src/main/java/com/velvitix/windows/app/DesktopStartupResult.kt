/*
 * Wraps one startup attempt's progress, timing and launcher exit code, exposing the stage
 * directly.
 */
package com.velvitix.windows.app

import java.util.UUID

internal data class DesktopStartupResult(
    val id: UUID,
    val launcherPid: Long,
    val startedAtMs: Long,
    val observedAtMs: Long,
    val exitCode: Int?,
    val progress: DesktopStartupProgress,
    val launcherEvidence: Map<String, String> = emptyMap(),
) {
    val stage: String
        get() = progress.stage

    /**
     * A shown window yields 0 even if exitCode is 1; a null exitCode also yields 0.
     */
    val callerExitCode: Int
        get() = if (progress.windowShown) 0 else exitCode ?: 0
}
