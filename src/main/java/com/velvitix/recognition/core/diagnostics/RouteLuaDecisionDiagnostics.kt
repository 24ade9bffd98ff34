/*
 * Bundles plan settings, an overlay split config and a duration in milliseconds into one value.
 */
package com.velvitix.recognition.core.diagnostics

import com.velvitix.recognition.core.preprocess.OverlaySplitConfig

/**
 * As a data class, equality and toString cover every property; only targetSize may be null.
 */
data class RouteLuaDecisionDiagnostics(
    val planType: String,
    val targetSize: Int?,
    val minRegionAreaPx: Int,
    val minRegionSamplePoints: Int,
    val stableMinSupportRatio: Double,
    val horizontalMergeGapSamplePoints: Int,
    val maxRoiUpscale: Double,
    val overlaySplit: OverlaySplitConfig,
    val durationMs: Long
)
