/*
 * Checks overlay and editor placement on a second monitor spanning x 1920 to 3840, with an 8-pixel
 * gap in the expected points.
 */
package com.velvitix.windows.app.ui.overlay

import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle
import kotlin.test.Test
import kotlin.test.assertEquals

class WindowsPokerOverlayPlacementTest {
    // A second monitor right of the primary one.
    private val screen = Rectangle(1920, 0, 1920, 1080)
    private val editor = Dimension(440, 620)

    @Test
    fun `the overlay starts centred at the top of its screen`() {
        // The overlay is centred: 1920 + (1920 - 1200) / 2 = 2280. An overlay wider than the
        // screen is pinned to the screen's left edge.
        assertEquals(Point(2280, 8), initialOverlayLocation(Dimension(1200, 150), screen))
        assertEquals(Point(1920, 8), initialOverlayLocation(Dimension(2000, 150), screen))
    }

    @Test
    fun `the editor goes beside the overlay, else below or above it, and stays on the screen`() {
        // The cases trace as: right, 2600 + 8; left, 3300 - 8 - 440 = 2852; below, 8 + 150 + 8 =
        // 166; above, 900 - 8 - 620 = 272. In the last case y is clamped to 1080 - 620 = 460.
        assertEquals(Point(2608, 100), adjacentEditorLocation(Rectangle(2000, 100, 600, 150), editor, screen))
        assertEquals(Point(2852, 100), adjacentEditorLocation(Rectangle(3300, 100, 500, 150), editor, screen))
        assertEquals(Point(2100, 166), adjacentEditorLocation(Rectangle(2100, 8, 1600, 150), editor, screen))
        assertEquals(Point(2100, 272), adjacentEditorLocation(Rectangle(2100, 900, 1600, 150), editor, screen))
        assertEquals(Point(2608, 460), adjacentEditorLocation(Rectangle(2000, 900, 600, 150), editor, screen))
    }
}
