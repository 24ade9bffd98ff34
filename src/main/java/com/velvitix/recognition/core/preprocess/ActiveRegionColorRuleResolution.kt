/*
 * Holds the result of resolving active-region colour rules: whether rules loaded, their source,
 * the rules, the invalid count, any fallback reason and a cache key digest. Keyword matches,
 * universal candidates and negative UI ring rules ride alongside.
 */
package com.velvitix.recognition.core.preprocess

/**
 * Defaults are computed from earlier parameters. When only rules is given, keywordMatched is true
 * exactly when rules is non-empty, and keywordDirectRules is that same list.
 */
data class ActiveRegionColorRuleResolution(
    val loaded: Boolean,
    val source: String,
    val rules: List<ActiveRegionColorRule>,
    val invalidCount: Int,
    val fallbackReason: String?,
    val cacheKeyDigest: String,
    val evidenceConfig: ActiveRegionEvidenceConfig = ActiveRegionEvidenceConfig(),
    val keywordMatched: Boolean = rules.isNotEmpty(),
    val matchedKeywords: List<String> = emptyList(),
    val keywordDirectRules: List<ActiveRegionColorRule> = rules,
    val universalCandidateRules: List<ActiveRegionColorRule> = emptyList(),
    val negativeUiRingMatched: Boolean = false,
    val negativeUiRingMatchedKeywords: List<String> = emptyList(),
    val negativeUiRingRules: List<NegativeUiRingRule> = emptyList(),
) {
    companion object {
        /**
         * Builds the no-rules result with source default_white, empty lists and false flags,
         * keeping only the reason and digest.
         */
        fun defaultOnly(reason: String?, cacheKeyDigest: String): ActiveRegionColorRuleResolution =
            ActiveRegionColorRuleResolution(
                loaded = false,
                source = "default_white",
                rules = emptyList(),
                invalidCount = 0,
                fallbackReason = reason,
                cacheKeyDigest = cacheKeyDigest,
                keywordMatched = false,
                matchedKeywords = emptyList(),
                keywordDirectRules = emptyList(),
                universalCandidateRules = emptyList(),
                negativeUiRingMatched = false,
                negativeUiRingMatchedKeywords = emptyList(),
                negativeUiRingRules = emptyList(),
            )
    }
}
