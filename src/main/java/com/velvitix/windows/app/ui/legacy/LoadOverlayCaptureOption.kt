/*
 * Returns null when no capture window is selected; otherwise the controller loads that window's
 * offset preview.
 */
package com.velvitix.windows.app.ui.legacy

import com.velvitix.windows.app.runtime.WindowsCaptureWindowOption

internal suspend fun WindowsLegacyDesktopWindow.loadOverlayCaptureOption(): WindowsCaptureWindowOption? {
    val selectedWindowId = state.selectedCaptureWindowId ?: return null
    return controller.loadCaptureOffsetPreview(selectedWindowId)
}
