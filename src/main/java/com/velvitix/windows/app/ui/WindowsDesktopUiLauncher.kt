package com.velvitix.windows.app.ui

import com.velvitix.windows.app.WindowsStartupDiagnostics
import com.velvitix.windows.app.attribution.WindowsAttributionRuntime
import com.velvitix.windows.app.ui.legacy.runWindowsLegacyDesktopApp
import kotlin.text.startsWith
import kotlin.text.substringBefore
import kotlin.text.toIntOrNull

/**
 * Picks the UI toolkit to launch. Non-Windows systems, Windows with a major
 * version of 10 or later and unparseable versions get Compose without running
 * the probe. For older Windows versions the legacy Compose probe decides:
 * Compose if it reports support, Swing otherwise. A failing probe counts as
 * unsupported.
 */
internal fun selectWindowsDesktopUiToolkit(
    osName: String?,
    osVersion: String?,
    legacyComposeProbe: () -> Boolean = WindowsSkikoProbeProcess::isSupported,
): WindowsDesktopUiToolkit {
    // A null or non-Windows OS name skips the version check entirely.
    if (!(osName ?: "").startsWith("Windows", ignoreCase = true)) return WindowsDesktopUiToolkit.COMPOSE
    val major =
        (osVersion ?: "")
            .substringBefore('.')
            .toIntOrNull() ?: return WindowsDesktopUiToolkit.COMPOSE
    if (major >= 10) return WindowsDesktopUiToolkit.COMPOSE
    // An exception from the probe becomes false and selects Swing.
    val supported = runCatching { legacyComposeProbe() }.getOrDefault(false)
    return if (supported) WindowsDesktopUiToolkit.COMPOSE else WindowsDesktopUiToolkit.SWING
}

fun runWindowsDesktopUi(onWindowReady: () -> Unit = {}) {
    // Marks the start of toolkit selection, which may run the legacy Compose probe.
    WindowsStartupDiagnostics.record("ui_toolkit_probe_started")
    val toolkit =
        selectWindowsDesktopUiToolkit(
            osName = System.getProperty("os.name"),
            osVersion = System.getProperty("os.version"),
        )
    WindowsStartupDiagnostics.record("ui_toolkit_selected", mapOf("toolkit" to toolkit.name.lowercase()))
    // Both toolkits get the same hook, so attribution is notified before the caller's callback.
    val readyHook: () -> Unit = {
        WindowsAttributionRuntime.onWindowReady()
        onWindowReady()
    }
    when (toolkit) {
        WindowsDesktopUiToolkit.COMPOSE -> runWindowsDesktopApp(onWindowReady = readyHook)
        WindowsDesktopUiToolkit.SWING -> runWindowsLegacyDesktopApp(onWindowReady = readyHook)
    }
}
