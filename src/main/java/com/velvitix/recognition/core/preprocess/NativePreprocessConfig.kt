/*
 * Holds the tuning settings for native preprocessing: sampling resolution, hold and cooldown
 * timing, region-size and support thresholds, track limits, excluded areas and colour rules. Every
 * field has a default, so callers override only what they need through named arguments or copy.
 * Two computed properties derive values from these fields on each read.
 */
package com.velvitix.recognition.core.preprocess

data class NativePreprocessConfig(
    val sampleLongSidePoints: Int = DEFAULT_SAMPLE_LONG_SIDE_POINTS,
    val holdSeconds: Double = 5.0,
    val suppressionPropagationSeconds: Double = 3.0,
    val cooldownSeconds: Double = 0.5,
    val minRegionAreaPx: Int = DEFAULT_MIN_REGION_AREA_PX,
    val minRegionSamplePoints: Int = DEFAULT_MIN_REGION_SAMPLE_POINTS,
    val stableMinSupportRatio: Double = DEFAULT_STABLE_MIN_SUPPORT_RATIO,
    val regionConfirmFrames: Int = 3,
    val horizontalMergeGapSamplePoints: Int = DEFAULT_HORIZONTAL_MERGE_GAP_SAMPLE_POINTS,
    val maxTracks: Int = 32,
    val missingGraceFrames: Int = 2,
    val trackTtlFrames: Int = 45,
    val excludedRects: List<NativeRelativeRect> = emptyList(),
    val activeColorRules: List<ActiveRegionColorRule> = emptyList(),
    val evidenceEnabled: Boolean = true,
    val evidenceMinPoints: Int = 1,
    val evidenceApplyToHand: Boolean = true,
    val evidenceColorRules: List<ActiveRegionColorRule> = ActiveRegionEvidenceConfig.defaultRules(),
    val negativeUiRingRules: List<NegativeUiRingRule> = emptyList(),
    val activeColorRuleResolution: ActiveRegionColorRuleResolution =
        ActiveRegionColorRuleResolution.defaultOnly(null, ""),
) {
    /**
     * The default point count returns the fixed constant. Any other count is scaled against the
     * base long side, so 640 points gives 640 / 1280 = 0.5.
     */
    val legacySampleDensity: Double
        get() = if (sampleLongSidePoints == DEFAULT_SAMPLE_LONG_SIDE_POINTS) {
            DEFAULT_LEGACY_SAMPLE_DENSITY
        } else {
            // The default 378 / 1280 would give about 0.2953, which is why the default case is
            // handled separately to return exactly 0.295.
            sampleLongSidePoints.toDouble() / SAMPLE_DENSITY_BASE_LONG_SIDE.toDouble()
        }

    /**
     * Evidence rules are combined with the active colour rules only while evidence is enabled.
     */
    val effectiveEvidenceColorRules: List<ActiveRegionColorRule>
        get() = if (evidenceEnabled) {
            evidenceColorRules.withDerivedDarkGlyphEvidence(activeColorRules)
        } else {
            // When evidence is disabled, the configured evidence rules are returned as they are.
            evidenceColorRules
        }

    companion object {
        const val SAMPLE_MODE_FIXED_LONG_SIDE_POINTS: String = "fixed_long_side_points"
        /**
         * Divisor that turns a long-side point count into the sample density.
         */
        const val SAMPLE_DENSITY_BASE_LONG_SIDE: Int = 1280
        const val DEFAULT_SAMPLE_LONG_SIDE_POINTS: Int = 378
        const val DEFAULT_LEGACY_SAMPLE_DENSITY: Double = 0.295
        const val DEFAULT_MIN_REGION_AREA_PX: Int = 400
        const val DEFAULT_NATIVE_MIN_REGION_SAMPLE_POINTS: Int = 35
        const val DEFAULT_EFFECTIVE_MIN_REGION_SAMPLE_POINTS: Int = 304
        const val DEFAULT_MIN_REGION_SAMPLE_POINTS: Int = 35
        const val DEFAULT_STABLE_MIN_SUPPORT_RATIO: Double = 0.4
        const val DEFAULT_HORIZONTAL_MERGE_GAP_SAMPLE_POINTS: Int = 8
    }
}
