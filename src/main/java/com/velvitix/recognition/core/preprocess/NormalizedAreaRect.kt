package com.velvitix.recognition.core.preprocess

/**
 * An area rect relative to the frame, each value a fraction of its width or height.
 */
data class NormalizedAreaRect(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float
)
