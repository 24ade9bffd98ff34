/*
 * Holds one immutable snapshot of route preprocessing settings: sampling, timings in seconds,
 * region thresholds, track limits, excluded rectangles and color rules. Being a data class, it
 * compares, copies and prints field by field.
 */
package com.velvitix.recognition.core.diagnostics

import com.velvitix.recognition.core.preprocess.ActiveRegionColorRule
import com.velvitix.recognition.core.preprocess.ActiveRegionColorRuleResolution
import com.velvitix.recognition.core.preprocess.NativeRelativeRect
import com.velvitix.recognition.core.preprocess.NegativeUiRingRule

/**
 * The first fifteen fields have no defaults and must be given. The rule lists default to empty,
 * and evidence defaults to enabled, needing one point and applied to hand. The resolution defaults
 * to the defaultOnly factory result.
 */
data class RoutePreprocessConfigDiagnostics(
    val sampleDensity: Double,
    val sampleMode: String,
    val sampleLongSidePoints: Int,
    val sampleDensityBaseLongSide: Int,
    val holdSeconds: Double,
    val suppressionPropagationSeconds: Double,
    val cooldownSeconds: Double,
    val minRegionAreaPx: Int,
    val minRegionSamplePoints: Int,
    val stableMinSupportRatio: Double,
    val regionConfirmFrames: Int,
    val horizontalMergeGapSamplePoints: Int,
    val maxTracks: Int,
    val missingGraceFrames: Int,
    val trackTtlFrames: Int,
    val excludedRects: List<NativeRelativeRect> = emptyList(),
    val activeColorRules: List<ActiveRegionColorRule> = emptyList(),
    val evidenceEnabled: Boolean = true,
    val evidenceMinPoints: Int = 1,
    val evidenceApplyToHand: Boolean = true,
    val effectiveEvidenceColorRules: List<ActiveRegionColorRule> = emptyList(),
    val negativeUiRingRules: List<NegativeUiRingRule> = emptyList(),
    val activeColorRuleResolution: ActiveRegionColorRuleResolution =
        ActiveRegionColorRuleResolution.defaultOnly(null, ""),
)
