/*
 * Holds per-edge pixel crops for a captured frame, with a default 32-pixel top strip. Callers
 * either sanitize the crops to 0..256 per edge or apply them to a frame size; applying sanitizes
 * first.
 */
package com.velvitix.recognition.windows.capture

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

data class WindowsCaptureOffsets(
    val top: Int = DEFAULT_TOP_PIXELS,
    val bottom: Int = 0,
    val left: Int = 0,
    val right: Int = 0
) {
    /**
     * Each edge is clamped to 0..256, so top = -5 becomes 0 and right = 300 becomes 256.
     */
    fun sanitized(): WindowsCaptureOffsets {
        return WindowsCaptureOffsets(
            top = top.coerceIn(0, MAX_PIXELS),
            bottom = bottom.coerceIn(0, MAX_PIXELS),
            left = left.coerceIn(0, MAX_PIXELS),
            right = right.coerceIn(0, MAX_PIXELS)
        )
    }

    // Clamps the offsets so that at least one pixel row and column of a width x height frame remains.
    fun applied(width: Int, height: Int): WindowsCaptureOffsets {
        val safe = sanitized()
        val maxTop = (height - 1).coerceAtLeast(0)
        val top = safe.top.coerceAtMost(maxTop)
        val maxLeft = (width - 1).coerceAtLeast(0)
        val left = safe.left.coerceAtMost(maxLeft)
        // Bottom and right are limited by what top and left already took. For example, with height
        // 40 and top 32, bottom can reach at most 7, which keeps one row.
        val maxBottom = (height - top - 1).coerceAtLeast(0)
        val maxRight = (width - left - 1).coerceAtLeast(0)
        return WindowsCaptureOffsets(
            top = top,
            bottom = safe.bottom.coerceAtMost(maxBottom),
            left = left,
            right = safe.right.coerceAtMost(maxRight)
        )
    }

    companion object {
        const val DEFAULT_TOP_PIXELS = 32
        const val MAX_PIXELS = 256
        /**
         * NONE crops nothing, because the other edges already default to 0.
         */
        val NONE = WindowsCaptureOffsets(top = 0)
    }
}
