/*
 * Detection record keeping both a label and its original label, plus bounds.
 */
package com.velvitix.recognition.core.inference

data class NormalizedDetection(
    val label: String,
    val originalLabel: String,
    val confidence: Float,
    val classId: Int,
    val bounds: RawBounds,
)
