/*
 * Integer pixel box; width and height clamp at zero, so an inverted box has zero area and counts
 * as empty.
 */
package com.velvitix.recognition.core.preprocess

data class PackedGeometryBox(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int
) {
    val width: Int get() = (right - left).coerceAtLeast(0)
    val height: Int get() = (bottom - top).coerceAtLeast(0)
    val area: Int get() = width * height
    fun isEmpty(): Boolean = width <= 0 || height <= 0
}
