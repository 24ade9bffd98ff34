/*
 * Each pass rereads the shared overlay reference, so the editor follows whichever overlay window
 * is currently stored. Placement comes from adjacentEditorLocation, given the overlay bounds, the
 * editor size and the screen bounds.
 */
package com.velvitix.windows.app.ui.overlay

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import java.awt.GraphicsEnvironment
import java.awt.Window
import kotlinx.coroutines.delay

// Polls the overlay window and keeps the editor window next to it until cancelled.
internal suspend fun keepEditorAdjacentToOverlay(
    scope: FrameWindowScope,
    overlayNativeWindow: MutableState<Window?>,
) {
    while (true) {
        val overlay = overlayNativeWindow.value
        // The pass is skipped while no overlay is stored or the editor cannot be displayed, but
        // the loop keeps running so tracking resumes later.
        if (overlay != null && scope.window.isDisplayable) {
            // Uses the overlay's own screen, falling back to the default screen.
            val screenBounds =
                overlay.graphicsConfiguration?.bounds
                    ?: GraphicsEnvironment.getLocalGraphicsEnvironment()
                        .defaultScreenDevice
                        .defaultConfiguration
                        .bounds
            val target = adjacentEditorLocation(overlay.bounds, scope.window.size, screenBounds)
            // Writing only on change avoids a native move on every tick.
            if (scope.window.location != target) {
                scope.window.location = target
            }
        }
        // Waiting 33ms gives about 30 checks a second, and delay is where cancellation ends the
        // loop.
        delay(33)
    }
}
