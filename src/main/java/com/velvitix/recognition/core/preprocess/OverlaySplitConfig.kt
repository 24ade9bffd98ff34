/*
 * Holds thresholds and limits for overlay splitting; the hand fields and the tile cap have
 * defaults, the rest must be given.
 */
package com.velvitix.recognition.core.preprocess

data class OverlaySplitConfig(
    val enabled: Boolean,
    val aspectRatioThreshold: Double,
    val minWidthRatio: Double,
    val overlapPx: Int,
    val handAspectRatioThreshold: Double = 2.0,
    val handMinWidthRatio: Double = 0.2,
    val handMaxTileWidthRatio: Double = 0.34,
    val maxOverlayTiles: Int = 6
)
