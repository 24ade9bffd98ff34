/*
 * Card box given by integer pixel edges.
 */
package com.velvitix.recognition.core.inference

data class SpecialCardPixelBox(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int
) {
    /**
     * Left 10 and right 40 give width 30.
     */
    val width: Int get() = right - left
    val height: Int get() = bottom - top
}
