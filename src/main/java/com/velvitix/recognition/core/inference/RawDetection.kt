/*
 * Detection fields identical to NormalizedDetection, kept as a separate type.
 */
package com.velvitix.recognition.core.inference

data class RawDetection(
    val label: String,
    val originalLabel: String,
    val confidence: Float,
    val classId: Int,
    val bounds: RawBounds,
)
