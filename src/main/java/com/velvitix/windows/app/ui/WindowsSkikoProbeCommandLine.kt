/*
 * Declares a launcher-plus-arguments holder, the render API property and environment keys, and the
 * watchdog thread name used by the probe.
 */
package com.velvitix.windows.app.ui

internal data class WindowsSkikoProbeCommandLine(
    val arguments: List<String>,
    val launcher: String,
)


internal const val SKIKO_RENDER_API_PROPERTY = "skiko.renderApi"

internal const val SKIKO_RENDER_API_ENVIRONMENT = "SKIKO_RENDER_API"

internal const val SKIKO_PROBE_WATCHDOG_THREAD_NAME = "skiko-probe-watchdog"
