/*
 * Settings for active-region evidence: on by default, minimum one point, applied to hand, with the
 * two default rules.
 */
package com.velvitix.recognition.core.preprocess

data class ActiveRegionEvidenceConfig(
    val enabled: Boolean = true,
    val minPoints: Int = 1,
    val applyToHand: Boolean = true,
    val includeDefaults: Boolean = true,
    val rules: List<ActiveRegionColorRule> = defaultRules(),
) {
    companion object {
        /**
         * Builds a new list on each call, so each config gets its own.
         */
        fun defaultRules(): List<ActiveRegionColorRule> = listOf(
            ActiveRegionColorRule("default_black", 0, 75, 0, 75, 0, 75, 45),
            ActiveRegionColorRule("default_red", 140, 255, 0, 100, 0, 110, null, "r", 45),
        )
    }
}
