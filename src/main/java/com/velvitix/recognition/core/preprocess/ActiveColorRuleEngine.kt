/*
 * Picks which active-region color rules apply by merging Lua-resolved keyword and universal
 * candidate rules with locally activated ones, under a game-mode check and a debug flag. resolve
 * is a pure function of its Input: it returns the global rule list, the bootstrap candidates and a
 * reason string, plus rule ids for diagnostics.
 */
package com.velvitix.recognition.core.preprocess

object ActiveColorRuleEngine {
    data class Input(
        val context: PreprocessGameContext,
        val luaResolution: ActiveRegionColorRuleResolution,
        val localActivatedRules: List<ActiveRegionColorRule>,
        val debugIgnoreKeywordRules: Boolean,
        val forceObservation: Boolean,
        val nowMs: Long,
    )

    data class Output(
        val globalActiveRules: List<ActiveRegionColorRule>,
        val candidateRules: List<ActiveRegionColorRule>,
        val bootstrapEnabled: Boolean,
        val bootstrapReason: String,
        val keywordMatched: Boolean,
        val keywordRuleIds: List<String>,
        val localActivatedRuleIds: List<String>,
        val debugIgnoreKeywordRules: Boolean,
    )

    /**
     * A keyword match, unless ignored, wins: only keyword rules go global and no candidates are
     * offered. Example: no keyword match, not Guandan-like, two local rules and three universal
     * candidates give those two as global, three candidates, bootstrap on and reason
     * no_keyword_direct_match.
     */
    fun resolve(input: Input): Output {
        val guandanMode = isGuandanLike(input.context)
        val keywordMatched = input.luaResolution.keywordMatched
        val debugIgnoreKeyword = input.debugIgnoreKeywordRules
        val keywordRules = if (debugIgnoreKeyword) emptyList() else input.luaResolution.keywordDirectRules
        val keywordDirectActive = keywordMatched && !debugIgnoreKeyword
        val localActivated = when {
            guandanMode -> emptyList()
            keywordDirectActive -> emptyList()
            else -> input.localActivatedRules
        }
        /**
         * Keyword rules come first, so when ids collide the keyword rule is kept.
         */
        val global = dedupeById(keywordRules + localActivated)

        val candidateRules = when {
            guandanMode -> emptyList()
            keywordDirectActive -> emptyList()
            else -> input.luaResolution.universalCandidateRules
        }
        val reason = when {
            // The first true branch wins, so debug with candidates reports this even when a
            // keyword matched.
            debugIgnoreKeyword && candidateRules.isNotEmpty() -> "debug_ignore_keyword"
            keywordMatched && !debugIgnoreKeyword -> "keyword_direct_matched"
            guandanMode -> "guandan_keyword_direct_only"
            input.forceObservation && candidateRules.isNotEmpty() -> "forced_hand_observation"
            candidateRules.isNotEmpty() -> "no_keyword_direct_match"
            else -> "no_candidate_rules"
        }
        /**
         * Non-empty candidates already imply not Guandan-like and no active keyword match, so this
         * equals candidateRules.isNotEmpty().
         */
        val bootstrapEnabled = !guandanMode &&
            candidateRules.isNotEmpty() &&
            (debugIgnoreKeyword || !keywordMatched)

        return Output(
            globalActiveRules = global,
            candidateRules = candidateRules,
            bootstrapEnabled = bootstrapEnabled,
            bootstrapReason = reason,
            keywordMatched = keywordMatched,
            keywordRuleIds = keywordRules.map { it.id },
            localActivatedRuleIds = localActivated.map { it.id },
            debugIgnoreKeywordRules = debugIgnoreKeyword,
        )
    }

    private fun isGuandanLike(context: PreprocessGameContext): Boolean {
        return listOf(context.gameName, context.gameMode).any { value ->
            value.contains("掼蛋") || value.contains("惯蛋")
        }
    }

    private fun dedupeById(rules: List<ActiveRegionColorRule>): List<ActiveRegionColorRule> {
        // Keeps the first rule for each id in input order, since add returns false for repeats.
        val seen = linkedSetOf<String>()
        return rules.filter { seen.add(it.id) }
    }
}
