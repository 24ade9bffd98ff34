package com.velvitix.recognition.core.preprocess

object PreprocessLuaOutputParser {
    fun parseDecision(output: Map<String, Any?>): PreprocessLuaDecision {
        val rawPreprocessFps = intValue(output, "preprocess_fps")
        // A value of zero or less is treated as absent, so 0 or -5 both become 15.
        val preprocessFps = if (rawPreprocessFps != null && rawPreprocessFps > 0) rawPreprocessFps else PreprocessLuaOutputDefaults.PREPROCESS_FPS
        // A missing plan type falls back to the dropped plan instead of failing.
        val planType = stringValue(output, "plan_type") ?: PreprocessLuaOutputDefaults.PLAN_DROPPED
        val targetSize = targetSizeValue(output, "target_size")
        val minRegionAreaPx = minRegionAreaValue(output)
        val minRegionSamplePoints = minRegionSamplePointsValue(output)
        val stableMinSupportRatio = stableMinSupportRatioValue(output)
        val horizontalMergeGapSamplePoints = horizontalMergeGapSamplePointsValue(output)
        // Missing max_roi_upscale defaults to 2.0.
        val maxRoiUpscale = doubleValue(output, "max_roi_upscale") ?: 2.0
        val overlaySplit = overlaySplitValue(output)

        return PreprocessLuaDecision(
            preprocessFps = preprocessFps,
            planType = planType,
            targetSize = targetSize,
            minRegionAreaPx = minRegionAreaPx,
            minRegionSamplePoints = minRegionSamplePoints,
            stableMinSupportRatio = stableMinSupportRatio,
            horizontalMergeGapSamplePoints = horizontalMergeGapSamplePoints,
            maxRoiUpscale = maxRoiUpscale,
            overlaySplit = overlaySplit,
        )
    }

    /**
     * Without a game context, card suit recognition keeps its constructor defaults.
     */
    fun parseNativeParams(
        raw: Map<*, *>?,
    ): PreprocessNativeParams {
        return PreprocessNativeParams(
            stableMinSupportRatio = stableMinSupportRatioValue(raw),
        )
    }

    fun parseNativeParams(
        raw: Map<*, *>?,
        context: PreprocessGameContext,
    ): PreprocessNativeParams {
        // Game-specific defaults fill any card suit fields that raw leaves out.
        val compatibilityDefaults = CardSuitRecognitionConfig.compatibilityDefaults(context)
        return PreprocessNativeParams(
            stableMinSupportRatio = stableMinSupportRatioValue(raw),
            cardSuitRecognition = cardSuitRecognitionConfigValue(
                output = raw,
                fallback = compatibilityDefaults,
                context = context,
            ),
        )
    }

    /**
     * Null and other unsupported types both give default-only rules, each with its own reason. A
     * list takes the legacy path.
     */
    fun parseActiveRegionColorRules(
        raw: Any?,
        cacheKeyDigest: String,
    ): ActiveRegionColorRuleResolution {
        return when (raw) {
            null -> ActiveRegionColorRuleResolution.defaultOnly(
                reason = "missing_or_nil",
                cacheKeyDigest = cacheKeyDigest,
            )

            is List<*> -> parseLegacyColorRuleList(raw, cacheKeyDigest)
            is Map<*, *> -> parseStructuredColorRules(raw, cacheKeyDigest)
            else -> ActiveRegionColorRuleResolution.defaultOnly(
                reason = "output_not_list",
                cacheKeyDigest = cacheKeyDigest,
            )
        }
    }

}
