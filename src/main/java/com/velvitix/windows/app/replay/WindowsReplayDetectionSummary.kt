/*
 * Holds one recognized card's labels, confidence, box center and size.
 */
package com.velvitix.windows.app.replay

data class WindowsReplayDetectionSummary(
    val rawLabel: String,
    val label: String,
    val confidence: Float,
    val centerX: Float,
    val centerY: Float,
    val width: Float,
    val height: Float
)
