/*
 * Typed preprocess plan built by PreprocessLuaOutputParser.parseDecision, with each field already
 * defaulted, filtered or clamped from the raw script output.
 */
package com.velvitix.recognition.core.preprocess

data class PreprocessLuaDecision(
    val preprocessFps: Int,
    val planType: String,
    val targetSize: Int?,
    val minRegionAreaPx: Int,
    val minRegionSamplePoints: Int,
    val stableMinSupportRatio: Double,
    val horizontalMergeGapSamplePoints: Int,
    val maxRoiUpscale: Double,
    val overlaySplit: OverlaySplitConfig,
)
