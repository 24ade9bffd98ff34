/*
 * Box as origin plus width and height, with no derived edges.
 */
package com.velvitix.recognition.core.inference

data class RawBounds(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
)
