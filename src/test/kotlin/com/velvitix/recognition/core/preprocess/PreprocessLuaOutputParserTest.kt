/*
 * Checks PreprocessLuaOutputParser, which turns loosely typed values returned by a preprocessing
 * script into a typed decision and a resolution of color rules. Malformed or out-of-range values
 * fall back to defaults, are clamped, or are dropped and counted. Both the legacy plain list of
 * rules and the structured map with named sections are covered.
 */
package com.velvitix.recognition.core.preprocess

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PreprocessLuaOutputParserTest {
    /**
     * Builds a rule as a plain map with a red range that defaults to 200 to 255 and green and blue
     * ranges of 0 to 80.
     */
    private fun rule(id: String, rMin: Int = 200, rMax: Int = 255) = mapOf(
        "id" to id, "r_min" to rMin, "r_max" to rMax,
        "g_min" to 0, "g_max" to 80, "b_min" to 0, "b_max" to 80,
    )

    @Test
    fun `decision falls back to defaults for missing or out of range values`() {
        // Each value here is invalid: a zero fps, a target size of 500, a support ratio of 3.0,
        // and no plan type.
        val decision = PreprocessLuaOutputParser.parseDecision(
            mapOf("preprocess_fps" to 0, "target_size" to 500, "stable_min_support_ratio" to 3.0),
        )
        assertEquals(PreprocessLuaOutputDefaults.PREPROCESS_FPS, decision.preprocessFps)
        assertEquals(PreprocessLuaOutputDefaults.PLAN_DROPPED, decision.planType)
        // 500 is rejected outright and becomes null rather than being rounded to a nearby size.
        // The ratio of 3.0, by contrast, ends up as 1.0.
        assertNull(decision.targetSize)
        assertEquals(1.0, decision.stableMinSupportRatio)
        val packed = PreprocessLuaOutputParser.parseDecision(
            mapOf("preprocess_fps" to 5, "plan_type" to "packed", "target_size" to 640.0),
        )
        assertEquals(5, packed.preprocessFps)
        // A Double of 640.0 is accepted as the integer 640.
        assertEquals(640, packed.targetSize)
    }

    @Test
    fun `legacy rule list keeps valid rules, counts invalid ones and caps the hot path`() {
        // One invalid entry per kind: a blank id, a minimum above the maximum, missing channels,
        // and an entry that is not a map.
        val invalid = listOf(
            rule(" "),
            rule("inverted", rMin = 250, rMax = 10),
            mapOf("id" to "missing_channels", "r_min" to 1),
            "not a map",
        )
        // Ten valid rules. The last one is still valid because its out-of-range values are
        // clamped.
        val valid = (1..9).map { rule("r$it") } + rule("clamped", rMin = 300, rMax = 400)
        val resolution = PreprocessLuaOutputParser.parseActiveRegionColorRules(invalid + valid, "digest")
        assertTrue(resolution.loaded)
        // Only the first eight valid rules are kept in list order, so r9 and the clamped rule are
        // cut.
        assertEquals((1..8).map { "r$it" }, resolution.rules.map { it.id })
        // Four malformed entries plus the two valid ones past the cap of eight.
        assertEquals(6, resolution.invalidCount)
        assertTrue(resolution.keywordMatched)
        assertEquals(resolution.rules, resolution.keywordDirectRules)

        // Both bounds above 255 clamp to 255, leaving the one-value range 255 to 255, which still
        // counts as valid.
        val clamped = PreprocessLuaOutputParser.parseActiveRegionColorRules(listOf(rule("c", 300, 400)), "d").rules.single()
        assertEquals(255, clamped.rMin)
        assertEquals(255, clamped.rMax)
        // An empty list loads no rules and reports no keyword match.
        assertFalse(PreprocessLuaOutputParser.parseActiveRegionColorRules(emptyList<Any>(), "d").keywordMatched)
        assertEquals("missing_or_nil", PreprocessLuaOutputParser.parseActiveRegionColorRules(null, "d").fallbackReason)
        val notList = PreprocessLuaOutputParser.parseActiveRegionColorRules("rules", "d")
        assertFalse(notList.loaded)
        assertEquals("output_not_list", notList.fallbackReason)
    }

    @Test
    fun `structured output resolves keyword, candidate, ring and evidence sections`() {
        // A structured output with a keyword section, ten universal candidates, a ring section and
        // an evidence section whose values are all unusable.
        val resolution = PreprocessLuaOutputParser.parseActiveRegionColorRules(
            mapOf(
                "keyword_direct" to mapOf(
                    "matched_keywords" to listOf("掼蛋", ""),
                    "rules" to listOf(rule("red_back"), rule("bad", rMin = 255, rMax = 0)),
                ),
                "universal_candidates" to mapOf("rules" to (1..10).map { rule("u$it") }),
                "negative_ui_rings" to mapOf("matched" to false, "rules" to listOf(rule("ring"))),
                "evidence" to mapOf("include_defaults" to false, "min_points" to -3, "rules" to listOf("bad")),
            ),
            "digest",
        )
        assertTrue(resolution.keywordMatched)
        // The blank keyword is dropped from the matched list.
        assertEquals(listOf("掼蛋"), resolution.matchedKeywords)
        // The inverted rule is dropped, leaving only red_back.
        assertEquals(listOf("red_back"), resolution.keywordDirectRules.map { it.id })
        // All ten universal candidates are kept, so the cap of eight seen in the legacy list does
        // not apply to this section.
        assertEquals(10, resolution.universalCandidateRules.size)
        assertFalse(resolution.negativeUiRingMatched)
        assertEquals(listOf("ring"), resolution.negativeUiRingRules.map { it.id })
        // An evidence rule list with no valid entry is replaced by the defaults, and the negative
        // minimum points become 0. The fallback reason records the replacement.
        assertEquals(ActiveRegionEvidenceConfig.defaultRules(), resolution.evidenceConfig.rules)
        assertEquals(0, resolution.evidenceConfig.minPoints)
        assertEquals("evidence_rules_invalid_defaulted", resolution.fallbackReason)
        // Two invalid entries: the inverted keyword rule and the non-map evidence rule.
        assertEquals(2, resolution.invalidCount)

        // An active section is taken as the rule list directly, and its matched flag of false is
        // kept.
        val explicit = PreprocessLuaOutputParser.parseActiveRegionColorRules(
            mapOf("active" to mapOf("matched" to false, "rules" to listOf(rule("a")))),
            "digest",
        )
        assertFalse(explicit.keywordMatched)
        assertEquals(listOf("a"), explicit.rules.map { it.id })
    }
}
