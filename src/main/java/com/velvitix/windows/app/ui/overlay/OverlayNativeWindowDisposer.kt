/*
 * When the overlay window's effect leaves composition, this result withdraws that window from the
 * shared overlay reference and logs the disposal.
 */
package com.velvitix.windows.app.ui.overlay

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import com.velvitix.windows.app.diagnostics.WindowsAppLog
import java.awt.Window

class OverlayNativeWindowDisposer(
    private val scope: FrameWindowScope,
    private val overlayNativeWindow: MutableState<Window?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Only clear the shared reference if it still points at this window.
        if (overlayNativeWindow.value === scope.window) {
            // If another window has since been stored, it stays in place, so the editor tracking
            // keeps following it.
            overlayNativeWindow.value = null
        }
        // This is logged on every disposal, whether or not the reference was cleared.
        WindowsAppLog.info(
            "windows_overlay_window_disposed",
            "ui",
            mapOf("transparent" to false),
        )
    }
}
