/*
 * Holds a capture rectangle whose left and top may be negative, while width and height are checked
 * on construction.
 */
package com.velvitix.recognition.windows.capture

data class WindowsCaptureBounds(
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int,
) {
    /**
     * A zero width or height is accepted, but a negative one throws IllegalArgumentException.
     */
    init {
        require(width >= 0) { "capture bounds width must not be negative" }
        require(height >= 0) { "capture bounds height must not be negative" }
    }
}
