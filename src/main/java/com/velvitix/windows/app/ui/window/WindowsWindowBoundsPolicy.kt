package com.velvitix.windows.app.ui.window

/**
 * Decides where the main window opens: the saved bounds while they are still visible on one of
 * the screens, otherwise the default size centred in the primary work area (the first one).
 */
class WindowsWindowBoundsPolicy(
    private val defaultWidth: Int = DEFAULT_WIDTH,
    private val defaultHeight: Int = DEFAULT_HEIGHT,
) {
    fun resolve(
        savedBounds: WindowsWindowBounds?,
        workAreas: List<WindowsScreenWorkArea>,
    ): WindowsWindowBounds {
        val saved = savedBounds?.takeIf { it.width > 0 && it.height > 0 }
        // Without screens nothing can be checked, so saved bounds are kept as they are.
        val primary = workAreas.firstOrNull() ?: return saved ?: WindowsWindowBounds(0, 0, defaultWidth, defaultHeight)
        if (saved != null && workAreas.any { saved.isVisibleOn(it) }) {
            return saved
        }
        // A work area smaller than the default size gets a window of its own size.
        val width = defaultWidth.coerceAtMost(primary.width)
        val height = defaultHeight.coerceAtMost(primary.height)
        return WindowsWindowBounds(
            x = primary.x + (primary.width - width) / 2,
            y = primary.y + (primary.height - height) / 2,
            width = width,
            height = height,
        )
    }

    /**
     * Visible means the window's top strip, where it is dragged from, overlaps the work area by at
     * least MIN_VISIBLE_PIXELS each way.
     */
    private fun WindowsWindowBounds.isVisibleOn(area: WindowsScreenWorkArea): Boolean {
        val overlapWidth = minOf(x + width, area.x + area.width) - maxOf(x, area.x)
        val overlapHeight = minOf(y + TITLE_STRIP_PIXELS, area.y + area.height) - maxOf(y, area.y)
        return overlapWidth >= MIN_VISIBLE_PIXELS && overlapHeight >= MIN_VISIBLE_PIXELS
    }

    private companion object {
        const val DEFAULT_WIDTH = 1280
        const val DEFAULT_HEIGHT = 820
        const val TITLE_STRIP_PIXELS = 40
        const val MIN_VISIBLE_PIXELS = 40
    }
}
