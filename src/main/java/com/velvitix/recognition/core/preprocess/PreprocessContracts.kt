/*
 * Derives darker companion rules from bright active color rules and appends them to a base list.
 * The public extension converts each active rule, keeps only results whose id is new to the
 * receiver and to earlier results, and returns the receiver itself when none remain. The converter
 * rejects dim rules, lowers each channel range by fixed offsets with clamping, and widens the
 * optional limits, using defaults for nulls.
 */
package com.velvitix.recognition.core.preprocess

/**
 * Brightness gate: a rule whose center luma is below this produces no derived rule.
 */
private const val MIN_DERIVED_EVIDENCE_ACTIVE_LUMA = 185
/**
 * Offsets subtracted from the channel maximums; the results are clamped to the MIN/MAX upper
 * ranges below.
 */
private const val DERIVED_EVIDENCE_UPPER_OFFSET = 70
private const val DERIVED_EVIDENCE_BLUE_UPPER_OFFSET = 50
private const val DERIVED_EVIDENCE_LOWER_OFFSET = 190
private const val DERIVED_EVIDENCE_BLUE_LOWER_OFFSET = 140
private const val MIN_DERIVED_EVIDENCE_UPPER = 90
private const val MAX_DERIVED_EVIDENCE_UPPER = 150
private const val MIN_DERIVED_EVIDENCE_BLUE_UPPER = 70
private const val MAX_DERIVED_EVIDENCE_BLUE_UPPER = 130
private const val DEFAULT_DERIVED_EVIDENCE_MAX_DELTA = 90
private const val DERIVED_EVIDENCE_MAX_DELTA_OFFSET = 35
private const val MAX_DERIVED_EVIDENCE_MAX_DELTA = 150
/**
 * Defaults used when the source rule leaves a channel-difference limit null, applied before
 * widening.
 */
private const val DEFAULT_DERIVED_EVIDENCE_R_MINUS_G_MIN = -40
private const val DEFAULT_DERIVED_EVIDENCE_R_MINUS_G_MAX = 40
private const val DEFAULT_DERIVED_EVIDENCE_R_MINUS_B_MIN = -10
private const val DEFAULT_DERIVED_EVIDENCE_R_MINUS_B_MAX = 105
private const val DEFAULT_DERIVED_EVIDENCE_G_MINUS_B_MIN = 0
private const val DEFAULT_DERIVED_EVIDENCE_G_MINUS_B_MAX = 95
/**
 * How far each difference limit is widened below and above; the results are clamped by the bounds
 * that follow.
 */
private const val DERIVED_EVIDENCE_RG_EXPAND_BELOW = 40
private const val DERIVED_EVIDENCE_RG_EXPAND_ABOVE = 30
private const val DERIVED_EVIDENCE_RB_EXPAND_BELOW = 70
private const val DERIVED_EVIDENCE_RB_EXPAND_ABOVE = 45
private const val DERIVED_EVIDENCE_GB_EXPAND_BELOW = 45
private const val DERIVED_EVIDENCE_GB_EXPAND_ABOVE = 35
private const val MIN_DERIVED_EVIDENCE_CHANNEL_DIFF = -80
private const val MAX_DERIVED_EVIDENCE_CHANNEL_DIFF = 80
private const val MIN_DERIVED_EVIDENCE_RB_DIFF = -35
private const val MAX_DERIVED_EVIDENCE_RB_DIFF = 155
private const val MIN_DERIVED_EVIDENCE_GB_DIFF = -20
private const val MAX_DERIVED_EVIDENCE_GB_DIFF = 130

/**
 * 为亮色 active 规则派生暗色字形证据规则并追加到列表末尾，
 * 已存在的规则 id 不会重复追加。
 */
internal fun List<ActiveRegionColorRule>.withDerivedDarkGlyphEvidence(
    activeColorRules: List<ActiveRegionColorRule>
): List<ActiveRegionColorRule> {
    if (activeColorRules.isEmpty()) {
        return this
    }
    val baseRuleIds = mapTo(linkedSetOf()) { it.id }
    // The filter records each derived id as it goes, so add returns false both for ids already in
    // the receiver and for repeats among derived rules; the first one kept wins.
    val derivedRules = activeColorRules
        .mapNotNull { it.toDerivedDarkGlyphEvidenceRule() }
        .filter { baseRuleIds.add(it.id) }
    return if (derivedRules.isEmpty()) {
        this
    } else {
        this + derivedRules
    }
}

private fun ActiveRegionColorRule.toDerivedDarkGlyphEvidenceRule(): ActiveRegionColorRule? {
    // Integer division truncates: a 200..255 range gives center 227.
    val centerR = (rMin + rMax) / 2
    val centerG = (gMin + gMax) / 2
    val centerB = (bMin + bMax) / 2
    // Integer luma with 299/587/114 weights; center (100, 100, 255) gives 117, which is under 185,
    // so no rule is derived.
    val centerLuma = (centerR * 299 + centerG * 587 + centerB * 114) / 1000
    if (centerLuma < MIN_DERIVED_EVIDENCE_ACTIVE_LUMA) {
        return null
    }
    // Example: rMax 255 gives 185, clamped to 150, and bMax 255 gives 205, clamped to 130.
    val rGreenUpper = (rMax - DERIVED_EVIDENCE_UPPER_OFFSET)
        .coerceIn(MIN_DERIVED_EVIDENCE_UPPER, MAX_DERIVED_EVIDENCE_UPPER)
    val gGreenUpper = (gMax - DERIVED_EVIDENCE_UPPER_OFFSET)
        .coerceIn(MIN_DERIVED_EVIDENCE_UPPER, MAX_DERIVED_EVIDENCE_UPPER)
    val bGreenUpper = (bMax - DERIVED_EVIDENCE_BLUE_UPPER_OFFSET)
        .coerceIn(MIN_DERIVED_EVIDENCE_BLUE_UPPER, MAX_DERIVED_EVIDENCE_BLUE_UPPER)
    // Each minimum is clamped to its new maximum, so min never exceeds max; rMin 200 becomes 10. A
    // null maxChannelDelta gives 90 + 35 = 125, and a null rMinusGMin gives -80.
    return ActiveRegionColorRule(
        id = "${id}_dark_glyph_evidence",
        rMin = (rMin - DERIVED_EVIDENCE_LOWER_OFFSET).coerceIn(0, rGreenUpper),
        rMax = rGreenUpper,
        gMin = (gMin - DERIVED_EVIDENCE_LOWER_OFFSET).coerceIn(0, gGreenUpper),
        gMax = gGreenUpper,
        bMin = (bMin - DERIVED_EVIDENCE_BLUE_LOWER_OFFSET).coerceIn(0, bGreenUpper),
        bMax = bGreenUpper,
        maxChannelDelta = (maxChannelDelta ?: DEFAULT_DERIVED_EVIDENCE_MAX_DELTA)
            .plus(DERIVED_EVIDENCE_MAX_DELTA_OFFSET)
            .coerceAtMost(MAX_DERIVED_EVIDENCE_MAX_DELTA),
        rMinusGMin = (rMinusGMin ?: DEFAULT_DERIVED_EVIDENCE_R_MINUS_G_MIN)
            .minus(DERIVED_EVIDENCE_RG_EXPAND_BELOW)
            .coerceAtLeast(MIN_DERIVED_EVIDENCE_CHANNEL_DIFF),
        rMinusGMax = (rMinusGMax ?: DEFAULT_DERIVED_EVIDENCE_R_MINUS_G_MAX)
            .plus(DERIVED_EVIDENCE_RG_EXPAND_ABOVE)
            .coerceAtMost(MAX_DERIVED_EVIDENCE_CHANNEL_DIFF),
        rMinusBMin = (rMinusBMin ?: DEFAULT_DERIVED_EVIDENCE_R_MINUS_B_MIN)
            .minus(DERIVED_EVIDENCE_RB_EXPAND_BELOW)
            .coerceAtLeast(MIN_DERIVED_EVIDENCE_RB_DIFF),
        rMinusBMax = (rMinusBMax ?: DEFAULT_DERIVED_EVIDENCE_R_MINUS_B_MAX)
            .plus(DERIVED_EVIDENCE_RB_EXPAND_ABOVE)
            .coerceAtMost(MAX_DERIVED_EVIDENCE_RB_DIFF),
        gMinusBMin = (gMinusBMin ?: DEFAULT_DERIVED_EVIDENCE_G_MINUS_B_MIN)
            .minus(DERIVED_EVIDENCE_GB_EXPAND_BELOW)
            .coerceAtLeast(MIN_DERIVED_EVIDENCE_GB_DIFF),
        gMinusBMax = (gMinusBMax ?: DEFAULT_DERIVED_EVIDENCE_G_MINUS_B_MAX)
            .plus(DERIVED_EVIDENCE_GB_EXPAND_ABOVE)
            .coerceAtMost(MAX_DERIVED_EVIDENCE_GB_DIFF)
    )
}
