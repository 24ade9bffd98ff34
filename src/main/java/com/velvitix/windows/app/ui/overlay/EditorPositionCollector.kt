/*
 * Collects overlay position and size pairs and moves the editor window so its left edge sits just
 * past the overlay's right edge, with the top edges aligned.
 */
package com.velvitix.windows.app.ui.overlay

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.flow.FlowCollector

internal class EditorPositionCollector(
    private val editorState: WindowState,
) : FlowCollector<Pair<WindowPosition, DpSize>> {
    /**
     * With the overlay at x=100dp, y=50dp and 300dp wide, the editor moves to x=408dp, y=50dp, and
     * its size is left as it is.
     */
    override suspend fun emit(value: Pair<WindowPosition, DpSize>) {
        val overlayPosition = value.first
        val overlaySize = value.second
        // Positions without coordinates are ignored, so the editor keeps its last position.
        val absolute = overlayPosition as? WindowPosition.Absolute ?: return
        // Place the editor to the right of the overlay with an 8dp gap.
        editorState.position =
            WindowPosition(
                x = absolute.x + overlaySize.width + 8.dp,
                y = absolute.y,
            )
    }
}
