package com.velvitix.windows.app.ui.overlay

import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle

private const val OVERLAY_PLACEMENT_GAP = 8

/**
 * Centred at the top of the screen, one gap below its edge. An overlay wider than the screen
 * starts at the screen's left edge.
 */
fun initialOverlayLocation(size: Dimension, screenBounds: Rectangle): Point =
    Point(
        (screenBounds.x + (screenBounds.width - size.width) / 2).coerceAtLeast(screenBounds.x),
        screenBounds.y + OVERLAY_PLACEMENT_GAP,
    )

/**
 * Right of the overlay, else left of it, both top-aligned with it; when neither side has room,
 * below it, else above it. The result is kept on the screen.
 */
fun adjacentEditorLocation(overlayBounds: Rectangle, editorSize: Dimension, screenBounds: Rectangle): Point {
    val right = overlayBounds.x + overlayBounds.width + OVERLAY_PLACEMENT_GAP
    val left = overlayBounds.x - OVERLAY_PLACEMENT_GAP - editorSize.width
    val below = overlayBounds.y + overlayBounds.height + OVERLAY_PLACEMENT_GAP
    val above = overlayBounds.y - OVERLAY_PLACEMENT_GAP - editorSize.height
    val (x, y) = when {
        right + editorSize.width <= screenBounds.x + screenBounds.width -> right to overlayBounds.y
        left >= screenBounds.x -> left to overlayBounds.y
        below + editorSize.height <= screenBounds.y + screenBounds.height -> overlayBounds.x to below
        else -> overlayBounds.x to above
    }
    // The maxima never drop below the screen origin, so an editor larger than the screen sits at
    // its top-left corner.
    return Point(
        x.coerceIn(screenBounds.x, (screenBounds.x + screenBounds.width - editorSize.width).coerceAtLeast(screenBounds.x)),
        y.coerceIn(screenBounds.y, (screenBounds.y + screenBounds.height - editorSize.height).coerceAtLeast(screenBounds.y)),
    )
}
