package com.velvitix.recognition.core.preprocess

/**
 * A rect relative to the frame, in the x, y, width, height order the native side reads.
 */
data class NativeRelativeRect(
    val x: Double,
    val y: Double,
    val width: Double,
    val height: Double
)
