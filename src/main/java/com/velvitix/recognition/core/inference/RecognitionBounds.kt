/*
 * Box given by origin and size; right, bottom and center are computed on each read.
 */
package com.velvitix.recognition.core.inference

data class RecognitionBounds(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
) {
    val right: Float get() = x + width
    val bottom: Float get() = y + height
    val centerX: Float get() = x + width / 2f
    val centerY: Float get() = y + height / 2f
}
