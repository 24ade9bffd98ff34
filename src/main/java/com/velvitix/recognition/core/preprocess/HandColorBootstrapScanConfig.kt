/*
 * Immutable settings for a color bootstrap scan, holding enable and game-style flags, a required
 * rule list, and integer thresholds that default to small sample-point counts.
 */
package com.velvitix.recognition.core.preprocess

data class HandColorBootstrapScanConfig(
    val enabled: Boolean,
    val isGuandanLike: Boolean,
    val minRuleHitPoints: Int = 6,
    val maxHorizontalGapSamplePoints: Int = 2,
    val minAdjacentPointCount: Int = 4,
    val maxVerticalOverflowSamplePoints: Int = 2,
    val candidateMergeGapSamplePoints: Int = 2,
    val candidateMergeMinRowOverlap: Int = 4,
    val rules: List<ActiveRegionColorRule>,
)
