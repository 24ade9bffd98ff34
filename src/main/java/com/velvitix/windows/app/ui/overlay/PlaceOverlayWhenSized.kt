/*
 * The overlay is placed once, and the Compose WindowState and the AWT window both get the same
 * location so the two do not disagree.
 */
package com.velvitix.windows.app.ui.overlay

import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import java.awt.GraphicsEnvironment
import kotlinx.coroutines.delay

// Waits until the native window has a real size, then places it once at its initial location.
internal suspend fun placeOverlayWhenSized(scope: FrameWindowScope, state: WindowState) {
    while (true) {
        // The location depends on the window size, so placement waits until both dimensions are
        // nonzero.
        if (scope.window.width > 0 && scope.window.height > 0) {
            val screenBounds = scope.window.graphicsConfiguration?.bounds
                ?: GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration.bounds
            val location = initialOverlayLocation(scope.window.size, screenBounds)
            // Pixel values are reused as dp unchanged, so x=1200 becomes 1200.dp.
            state.position = WindowPosition(location.x.dp, location.y.dp)
            scope.window.location = location
            // Returning after the first placement means later user moves are not overridden.
            return
        }
        // Checks again roughly every 16ms, and the loop ends only on success or cancellation.
        delay(16)
    }
}
