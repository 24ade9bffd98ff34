/*
 * Holds a box as left, top, width and height in image fractions.
 */
package com.velvitix.recognition.core.model

data class DetectionNormalizedBounds(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float
)
