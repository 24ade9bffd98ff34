package com.velvitix.windows.app.ui.state

data class WindowsGamePresetOption(
    val platformKeywords: List<String> = emptyList(),
    val modeKeywords: List<String> = emptyList(),
    val deckCount: Int? = null,
    val playerCount: Int? = null,
    val initialCardCounts: Map<String, Int> = emptyMap(),
) {
    /**
     * Returns null when the platform matches none of the platform keywords; otherwise the largest
     * number of comma-separated terms of a mode keyword whose terms all occur in [mode], or null.
     */
    fun matchScore(platform: String, mode: String): Int? {
        // An empty platformKeywords list matches every platform, and the match is a case-sensitive
        // substring search.
        if (platformKeywords.isNotEmpty() && platformKeywords.none(platform::contains)) {
            return null
        }
        return modeKeywords.mapNotNull { expression ->
            val terms = expression.split(',').map(String::trim).filter(String::isNotEmpty)
            if (terms.isEmpty() || !terms.all(mode::contains)) return@mapNotNull null
            terms.size
        }.maxOrNull()
    }
}
