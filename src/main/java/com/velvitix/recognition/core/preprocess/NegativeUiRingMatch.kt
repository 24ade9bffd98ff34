/*
 * Carries one matched ring: the rule and optional track it belongs to, its bounding box, and its
 * point and sector tallies and ratios.
 */
package com.velvitix.recognition.core.preprocess

data class NegativeUiRingMatch(
    val ruleId: String,
    val trackId: String?,
    val bbox: PackedGeometryBox,
    val ringPointCount: Int,
    val ringMatchedPointCount: Int,
    val centerPointCount: Int,
    val centerActivePointCount: Int,
    val coveredSectorCount: Int,
    val ringMatchRatio: Double,
    val centerActiveRatio: Double
)
