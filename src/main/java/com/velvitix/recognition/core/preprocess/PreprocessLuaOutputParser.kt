/*
 * Turns the untyped maps returned by preprocess Lua scripts into typed preprocessing settings,
 * native parameters and active-region color rule sets, substituting defaults for anything missing,
 * mistyped or out of range. parseDecision reads flat keys through the small map readers at the
 * bottom of the file. parseActiveRegionColorRules dispatches on the output's shape to the legacy
 * list parser or the structured map parser, and both pass every rule through
 * toActiveColorRuleOrNull and count rejects in invalidCount. Numbers are accepted as any Number
 * and converted, while booleans and strings are used only when their runtime type matches exactly.
 */
package com.velvitix.recognition.core.preprocess

import com.velvitix.recognition.core.inference.DragonCardPolicy
import com.velvitix.recognition.core.inference.EagleCardPolicy
import com.velvitix.recognition.core.inference.UnifiedJokerPolicy

object PreprocessLuaOutputParser {
    /**
     * No field can make this throw on bad input, because each one falls back independently; an
     * empty map yields fps 15, plan "dropped", no target size and the remaining defaults.
     */
    fun parseDecision(output: Map<String, Any?>): PreprocessLuaDecision {
        val rawPreprocessFps = output.intValue("preprocess_fps")
        // Zero or negative fps is treated like a missing value: 0 or -5 become 15, while 30 passes
        // through.
        val preprocessFps = if (rawPreprocessFps != null && rawPreprocessFps > 0) rawPreprocessFps else PreprocessLuaOutputDefaults.PREPROCESS_FPS
        val planType = output.stringValue("plan_type") ?: PreprocessLuaOutputDefaults.PLAN_DROPPED
        val targetSize = output.targetSizeValue("target_size")
        val minRegionAreaPx = output.minRegionAreaValue()
        val minRegionSamplePoints = output.minRegionSamplePointsValue()
        val stableMinSupportRatio = output.stableMinSupportRatioValue()
        val horizontalMergeGapSamplePoints = output.horizontalMergeGapSamplePointsValue()
        // The 2.0 fallback is not clamped, so any numeric value supplied by the script is kept as
        // given.
        val maxRoiUpscale = output.doubleValue("max_roi_upscale") ?: 2.0
        val overlaySplit = output.overlaySplitValue()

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
     * Fills only the support ratio; card suit recognition keeps the data class default instead of
     * game-specific compatibility defaults.
     */
    fun parseNativeParams(
        raw: Map<*, *>?,
    ): PreprocessNativeParams {
        return PreprocessNativeParams(
            stableMinSupportRatio = raw.stableMinSupportRatioValue(),
        )
    }

    /**
     * A null raw map is accepted, and both fields then come from defaults: a ratio of 0.4 and the
     * compatibility defaults for this game context.
     */
    fun parseNativeParams(
        raw: Map<*, *>?,
        context: PreprocessGameContext,
    ): PreprocessNativeParams {
        val compatibilityDefaults = CardSuitRecognitionConfig.compatibilityDefaults(context)
        return PreprocessNativeParams(
            stableMinSupportRatio = raw.stableMinSupportRatioValue(),
            cardSuitRecognition = raw.cardSuitRecognitionConfigValue(
                defaults = compatibilityDefaults,
                context = context,
            ),
        )
    }

    /**
     * The result records why defaults were used: "missing_or_nil" for null, and "output_not_list"
     * for any value that is neither a list nor a map, such as a string or number. A list is read
     * as the flat rule format, and a map as the sectioned format.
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

/**
 * Caps the keyword-direct, legacy and evidence rule lists; rules after the eighth valid one are
 * counted invalid even when well formed. Universal candidates have no cap.
 */
private const val MAX_GLOBAL_ACTIVE_COLOR_RULES = 8
private const val MAX_NEGATIVE_UI_RING_RULES = 8

/**
 * The dragon policy is checked first, so when both policies report enabled for a game only the
 * dragon path runs. When neither is enabled, the resolution is returned unchanged.
 */
fun ActiveRegionColorRuleResolution.withSpecialCardRule(
    context: PreprocessGameContext
): ActiveRegionColorRuleResolution = when {
    DragonCardPolicy.isEnabled(context.gameName, context.gameMode) -> withDragonCardRule()
    EagleCardPolicy.isEnabled(context.gameName, context.gameMode) -> withEagleCardRule()
    else -> this
}

private fun ActiveRegionColorRuleResolution.withEagleCardRule(): ActiveRegionColorRuleResolution {
    // Adds the rule unless a rule with the same id is already present.
    fun append(rule: ActiveRegionColorRule, rules: List<ActiveRegionColorRule>): List<ActiveRegionColorRule> =
        if (rules.any { it.id == rule.id }) rules else rules + rule
    return this
}

/**
 * The flat list serves as both the active rules and the keyword-direct rules. keywordMatched is
 * true only if at least one rule survived, and the evidence config is the data class default
 * because the list carries no evidence section.
 */
internal fun parseLegacyColorRuleList(raw: List<*>, cacheKeyDigest: String): ActiveRegionColorRuleResolution {
    val parsed = raw.parseHotPathRuleList()
    return ActiveRegionColorRuleResolution(
        loaded = true,
        source = "preprocess_lua",
        rules = parsed.rules,
        invalidCount = parsed.invalidCount,
        fallbackReason = null,
        cacheKeyDigest = cacheKeyDigest,
        evidenceConfig = ActiveRegionEvidenceConfig(),
        keywordMatched = parsed.rules.isNotEmpty(),
        keywordDirectRules = parsed.rules
    )
}

/**
 * Sections are read independently, and absent ones behave as empty maps, so a map containing only
 * "evidence" still yields a loaded resolution with empty keyword rules. Invalid counts from all
 * four sections are summed into one total.
 */
internal fun parseStructuredColorRules(raw: Map<*, *>, cacheKeyDigest: String): ActiveRegionColorRuleResolution {
    // "keyword_direct" is used only when it is a map; a non-map value there falls through to
    // "active".
    val keywordDirect = raw["keyword_direct"] as? Map<*, *>
        ?: raw["active"] as? Map<*, *>
        ?: emptyMap<Any?, Any?>()
    val keywordParsed = (keywordDirect["rules"] as? List<*>).orEmpty().parseHotPathRuleList()
    // An explicit "matched" boolean overrides the inference; without one, matched is true exactly
    // when at least one keyword rule parsed. Negative UI rings follow the same rule.
    val keywordMatched = keywordDirect.booleanValue("matched") ?: keywordParsed.rules.isNotEmpty()
    // Non-string and blank entries are dropped silently and are not added to invalidCount.
    val keywordMatchedKeywords = (keywordDirect["matched_keywords"] as? List<*>)
        .orEmpty()
        .mapNotNull { it as? String }
        .filter { it.isNotBlank() }
    val candidateSection = raw["universal_candidates"] as? Map<*, *> ?: emptyMap<Any?, Any?>()
    val candidateParsed = (candidateSection["rules"] as? List<*>).orEmpty().parseCandidateRuleList()
    val negativeUiSection = raw["negative_ui_rings"] as? Map<*, *> ?: emptyMap<Any?, Any?>()
    val negativeUiParsed = (negativeUiSection["rules"] as? List<*>).orEmpty().parseNegativeUiRingRules()
    val negativeUiMatched = negativeUiSection.booleanValue("matched")
        ?: negativeUiParsed.rules.isNotEmpty()
    val negativeUiMatchedKeywords = (negativeUiSection["matched_keywords"] as? List<*>)
        .orEmpty()
        .mapNotNull { it as? String }
        .filter { it.isNotBlank() }
    // The evidence section is the only source of fallbackReason in the structured format.
    val evidenceParsed = raw.parseEvidenceConfig()
    return ActiveRegionColorRuleResolution(
        loaded = true,
        source = "preprocess_lua",
        rules = keywordParsed.rules,
        invalidCount = keywordParsed.invalidCount +
            candidateParsed.invalidCount +
            negativeUiParsed.invalidCount +
            evidenceParsed.invalidCount,
        fallbackReason = evidenceParsed.fallbackReason,
        cacheKeyDigest = cacheKeyDigest,
        evidenceConfig = evidenceParsed.config,
        keywordMatched = keywordMatched,
        matchedKeywords = keywordMatchedKeywords,
        keywordDirectRules = keywordParsed.rules,
        universalCandidateRules = candidateParsed.rules,
        negativeUiRingMatched = negativeUiMatched,
        negativeUiRingMatchedKeywords = negativeUiMatchedKeywords,
        negativeUiRingRules = negativeUiParsed.rules
    )
}

/**
 * Uses the same cap-then-validate order as parseRuleList, but wraps each surviving color rule with
 * its own id; ten valid entries give eight rules and an invalidCount of 2.
 */
private fun List<*>.parseNegativeUiRingRules(): ParsedNegativeUiRingRules {
    val parsed = mutableListOf<NegativeUiRingRule>()
    var invalid = 0
    forEach { raw ->
        if (parsed.size >= MAX_NEGATIVE_UI_RING_RULES) {
            invalid++
            return@forEach
        }
        val rule = raw.toActiveColorRuleOrNull()
        if (rule == null) {
            invalid++
        } else {
            parsed += NegativeUiRingRule(rule.id, rule)
        }
    }
    return ParsedNegativeUiRingRules(rules = parsed, invalidCount = invalid)
}

/**
 * Defaults: enabled, apply_to_hand and include_defaults are true, and min_points is 1; a negative
 * min_points is clamped to 0.
 */
private fun Map<*, *>.parseEvidenceConfig(): ParsedEvidenceConfig {
    val evidenceSection = this["evidence"] as? Map<*, *> ?: emptyMap<Any?, Any?>()
    val enabled = evidenceSection.booleanValue("enabled") ?: true
    val minPoints = (evidenceSection.intValue("min_points") ?: 1).coerceAtLeast(0)
    val applyToHand = evidenceSection.booleanValue("apply_to_hand") ?: true
    val includeDefaults = evidenceSection.booleanValue("include_defaults") ?: true
    val rawRules = evidenceSection["rules"] as? List<*> ?: emptyList<Any?>()
    val parsed = rawRules.parseHotPathRuleList()
    val defaults = ActiveRegionEvidenceConfig.defaultRules()
    // With include_defaults on, the built-in rules come first and parsed ones are appended. With
    // it off, parsed rules replace the built-ins, unless none parsed, in which case the built-ins
    // are used anyway.
    val rules = when {
        includeDefaults -> defaults + parsed.rules
        parsed.rules.isNotEmpty() -> parsed.rules
        else -> defaults
    }
    // A fallback is reported only when defaults are excluded, rules were supplied, and every one
    // was rejected, such as include_defaults false with two malformed rules. An empty list with
    // defaults excluded falls back silently.
    val fallbackReason = if (!includeDefaults && rawRules.isNotEmpty() && parsed.rules.isEmpty()) {
        "evidence_rules_invalid_defaulted"
    } else {
        null
    }
    return ParsedEvidenceConfig(
        config = ActiveRegionEvidenceConfig(
            enabled = enabled,
            minPoints = minPoints,
            applyToHand = applyToHand,
            includeDefaults = includeDefaults,
            rules = rules
        ),
        invalidCount = parsed.invalidCount,
        fallbackReason = fallbackReason
    )
}

private fun List<*>.parseHotPathRuleList(): ParsedRules = parseRuleList(
    rawRules = this,
    maxRules = MAX_GLOBAL_ACTIVE_COLOR_RULES
)

private fun List<*>.parseCandidateRuleList(): ParsedRules = parseRuleList(
    rawRules = this,
    maxRules = Int.MAX_VALUE
)

/**
 * The cap is checked before validation, so once maxRules valid rules are collected every later
 * entry counts as invalid whatever its content. Malformed entries before that point do not use up
 * slots.
 */
private fun parseRuleList(rawRules: List<*>, maxRules: Int): ParsedRules {
    val parsed = mutableListOf<ActiveRegionColorRule>()
    var invalid = 0
    rawRules.forEach { raw ->
        if (parsed.size >= maxRules) {
            invalid++
            return@forEach
        }
        val rule = raw.toActiveColorRuleOrNull()
        if (rule == null) invalid++ else parsed += rule
    }
    return ParsedRules(rules = parsed, invalidCount = invalid)
}

/**
 * Returns null, which the caller counts as invalid, when the value is not a map, the id is missing
 * or blank, any of the six channel bounds is missing, or a min exceeds its max. Bounds are clamped
 * to 0..255 before the comparison, so r_min 300 and r_max 280 both become 255 and pass.
 */
private fun Any?.toActiveColorRuleOrNull(): ActiveRegionColorRule? {
    val map = this as? Map<*, *> ?: return null
    val id = (map["id"] as? String)?.takeIf { it.isNotBlank() } ?: return null
    val rMin = map.intValue("r_min")?.coerceIn(0, 255) ?: return null
    val rMax = map.intValue("r_max")?.coerceIn(0, 255) ?: return null
    val gMin = map.intValue("g_min")?.coerceIn(0, 255) ?: return null
    val gMax = map.intValue("g_max")?.coerceIn(0, 255) ?: return null
    val bMin = map.intValue("b_min")?.coerceIn(0, 255) ?: return null
    val bMax = map.intValue("b_max")?.coerceIn(0, 255) ?: return null
    if (rMin > rMax || gMin > gMax || bMin > bMax) return null
    // Channel differences are optional and clamped to -255..255; a pair is checked for order only
    // when both ends are present.
    val rMinusGMin = map.colorRelationValue("r_minus_g_min")
    val rMinusGMax = map.colorRelationValue("r_minus_g_max")
    val rMinusBMin = map.colorRelationValue("r_minus_b_min")
    val rMinusBMax = map.colorRelationValue("r_minus_b_max")
    val gMinusBMin = map.colorRelationValue("g_minus_b_min")
    val gMinusBMax = map.colorRelationValue("g_minus_b_max")
    if (rMinusGMin != null && rMinusGMax != null && rMinusGMin > rMinusGMax) return null
    if (rMinusBMin != null && rMinusBMax != null && rMinusBMin > rMinusBMax) return null
    if (gMinusBMin != null && gMinusBMax != null && gMinusBMin > gMinusBMax) return null
    // An unrecognised dominant_channel becomes null instead of rejecting the rule, so "G" is kept
    // as "g" while "x" is discarded. The optional single-channel limits are clamped to 0..255.
    return ActiveRegionColorRule(
        id = id,
        rMin = rMin,
        rMax = rMax,
        gMin = gMin,
        gMax = gMax,
        bMin = bMin,
        bMax = bMax,
        maxChannelDelta = map.intValue("max_channel_delta")?.coerceIn(0, 255),
        dominantChannel = map.stringValue("dominant_channel")
            ?.lowercase()
            ?.takeIf { it == "r" || it == "g" || it == "b" },
        minDominance = map.intValue("min_dominance")?.coerceIn(0, 255),
        rMinusGMin = rMinusGMin,
        rMinusGMax = rMinusGMax,
        rMinusBMin = rMinusBMin,
        rMinusBMax = rMinusBMax,
        gMinusBMin = gMinusBMin,
        gMinusBMax = gMinusBMax
    )
}

/**
 * A missing or non-map overlay_split gives splitting enabled, an aspect threshold of 4.0, a min
 * width ratio of 0.45 and a 48 px overlap. Supplied values are used without clamping.
 */
internal fun Map<String, Any?>.overlaySplitValue(): OverlaySplitConfig {
    val os = this["overlay_split"] as? Map<*, *> ?: emptyMap<Any?, Any?>()
    return OverlaySplitConfig(
        enabled = os.booleanValue("enabled") ?: true,
        aspectRatioThreshold = os.doubleValue("aspect_ratio_threshold") ?: 4.0,
        minWidthRatio = os.doubleValue("min_width_ratio") ?: 0.45,
        overlapPx = os.intValue("overlap_px") ?: 48
    )
}

/**
 * Only 320 and 640 are accepted, and any other size such as 416 gives null rather than the nearest
 * size. Because intValue truncates, 320.7 is accepted as 320.
 */
internal fun Map<String, Any?>.targetSizeValue(key: String): Int? =
    intValue(key)?.takeIf { it == 320 || it == 640 }

/**
 * Missing gives 400, and negative values are clamped to 0, so -10 becomes 0.
 */
internal fun Map<String, Any?>.minRegionAreaValue(): Int =
    (intValue("min_region_area_px") ?: 400).coerceAtLeast(0)

/**
 * Missing gives 304, and negative values are clamped to 0.
 */
internal fun Map<String, Any?>.minRegionSamplePointsValue(): Int =
    (intValue("min_region_sample_points") ?: 304).coerceAtLeast(0)

internal fun Map<String, Any?>.horizontalMergeGapSamplePointsValue(): Int =
    (intValue("horizontal_merge_gap_sample_points") ?: 8).coerceAtLeast(0)

/**
 * A null receiver and a missing key both give 0.4; values outside 0..1 are clamped, so 1.5 becomes
 * 1.0.
 */
internal fun Map<*, *>?.stableMinSupportRatioValue(): Double =
    (this?.doubleValue("stable_min_support_ratio") ?: 0.4).coerceIn(0.0, 1.0)

/**
 * When the section is absent, the defaults object is returned untouched and keeps its own source;
 * otherwise the source becomes "preprocess_lua".
 */
internal fun Map<*, *>?.cardSuitRecognitionConfigValue(
    defaults: CardSuitRecognitionConfig,
    context: PreprocessGameContext
): CardSuitRecognitionConfig {
    val raw = this?.get("card_suit_recognition") as? Map<*, *> ?: return defaults
    val belowWidth = raw.floatFactor("below_width_factor", defaults.belowWidthFactor)
    val belowHeight = raw.floatFactor("below_height_factor", defaults.belowHeightFactor)
    val rightWidth = raw.floatFactor("right_width_factor", defaults.rightWidthFactor)
    val rightHeight = raw.floatFactor("right_height_factor", defaults.rightHeightFactor)
    // Max width and height are raised to at least the larger of the below and right factors; below
    // 1.2, right 1.8 and max 1.5 give a max of 1.8.
    val maxWidth = raw.floatFactor("max_width_factor", defaults.maxWidthFactor)
        .coerceAtLeast(maxOf(belowWidth, rightWidth))
    val maxHeight = raw.floatFactor("max_height_factor", defaults.maxHeightFactor)
        .coerceAtLeast(maxOf(belowHeight, rightHeight))
    val belowGlyphHeight = raw.floatFactor(
        "below_max_glyph_height_factor",
        defaults.belowMaxGlyphHeightFactor
    )
    val rightGlyphHeight = raw.floatFactor(
        "right_max_glyph_height_factor",
        defaults.rightMaxGlyphHeightFactor
    )
    // The wild joker needs the script value (or default) and the unified joker policy to both
    // allow it. Dragon and eagle cards work the other way: the script can only switch them off,
    // never on when the defaults have them off. max_mse_exclusive is clamped to 0.1..225.
    return CardSuitRecognitionConfig(
        source = "preprocess_lua",
        enabled = raw.booleanValue("enabled") ?: defaults.enabled,
        dealerHandScanRight = raw.booleanValue("dealer_hand_scan_right")
            ?: defaults.dealerHandScanRight,
        wildJokerEnabled = (raw.booleanValue("wild_joker_enabled")
            ?: defaults.wildJokerEnabled) &&
            UnifiedJokerPolicy.isEnabled(context.gameName, context.gameMode),
        dragonCardEnabled = defaults.dragonCardEnabled &&
            (raw.booleanValue("dragon_card_enabled") ?: true),
        eagleCardEnabled = defaults.eagleCardEnabled &&
            (raw.booleanValue("eagle_card_enabled") ?: true),
        belowWidthFactor = belowWidth,
        belowHeightFactor = belowHeight,
        rightWidthFactor = rightWidth,
        rightHeightFactor = rightHeight,
        maxWidthFactor = maxWidth,
        maxHeightFactor = maxHeight,
        belowMaxGlyphHeightFactor = belowGlyphHeight,
        rightMaxGlyphHeightFactor = rightGlyphHeight,
        boundaryExpansionEnabled = raw.booleanValue("boundary_expansion_enabled")
            ?: defaults.boundaryExpansionEnabled,
        maxMseExclusive = raw.doubleValue("max_mse_exclusive")
            ?.coerceIn(0.1, 225.0)
            ?: defaults.maxMseExclusive,
        redMinMargin = raw.doubleValue("red_min_margin")
            ?.coerceIn(0.0, 1.0)
            ?: defaults.redMinMargin,
        blackMinMargin = raw.doubleValue("black_min_margin")
            ?.coerceIn(0.0, 1.0)
            ?: defaults.blackMinMargin
    )
}

/**
 * The typed readers do not convert between types: the integer 1 is not a Boolean, and the string
 * "5" is not a Number, so such values fall back to defaults.
 */
internal fun Map<*, *>.stringValue(key: String): String? = this[key] as? String

private fun Map<*, *>.booleanValue(key: String): Boolean? = this[key] as? Boolean

/**
 * Fractional numbers truncate toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
 */
internal fun Map<*, *>.intValue(key: String): Int? = (this[key] as? Number)?.toInt()

private fun Map<*, *>.colorRelationValue(key: String): Int? = intValue(key)?.coerceIn(-255, 255)

internal fun Map<*, *>.doubleValue(key: String): Double? = (this[key] as? Number)?.toDouble()

private fun ActiveRegionColorRuleResolution.withDragonCardRule(): ActiveRegionColorRuleResolution = this

/**
 * Factors outside 0.1..3.0 are clamped, so 5.0 becomes 3.0. A missing or non-numeric value returns
 * the fallback without clamping it.
 */
private fun Map<*, *>.floatFactor(key: String, fallback: Float): Float =
    doubleValue(key)?.coerceIn(0.1, 3.0)?.toFloat() ?: fallback
