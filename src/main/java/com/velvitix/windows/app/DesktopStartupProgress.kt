/*
 * Immutable snapshot of how far desktop startup got; windowShown defaults to true only when stage
 * is "compose_window_shown", and nullable fields default to null.
 */
package com.velvitix.windows.app

internal data class DesktopStartupProgress(
    val stage: String = "launcher_started",
    val jvmPid: Long? = null,
    val windowShown: Boolean = stage == "compose_window_shown",
    val actualRenderer: String? = null,
    val crashpadReady: Boolean? = null,
    val timeline: String? = null,
    val toolkit: String? = null,
    val firstDraw: Boolean = false,
    val existingInstance: Boolean = false,
    val existingWindowActivated: Boolean? = null,
    val exceptionType: String? = null,
    val probeOutcome: String? = null,
    val probeExitCode: Int? = null,
)
