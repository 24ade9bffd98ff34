package com.velvitix.windows.app.ui.legacy

/**
 * Forwards a suggestion request. The search type may be null, and results come back through
 * onResult.
 */
private class LoadSuggestionsRef(
    private val window: WindowsLegacyDesktopWindow,
) : (String, String?, (List<String>) -> Unit) -> Unit {
    override fun invoke(query: String, type: String?, onResult: (List<String>) -> Unit) {
        window.loadSuggestions(query, type, onResult)
    }
}
