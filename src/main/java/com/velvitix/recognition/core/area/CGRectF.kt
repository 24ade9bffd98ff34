package com.velvitix.recognition.core.area

/**
 * A rect relative to the frame, each edge a fraction of the frame's width or height.
 */
data class CGRectF(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float
)
