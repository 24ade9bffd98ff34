/*
 * One detection's box position and size, confidence, class id and name.
 */
package com.velvitix.recognition.core.model

data class DetectionResult(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val confidence: Float,
    val classId: Int,
    val className: String = "object"
)
