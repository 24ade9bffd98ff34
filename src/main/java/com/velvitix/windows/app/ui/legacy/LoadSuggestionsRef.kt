package com.velvitix.windows.app.ui.legacy

/**
 * Forwards a suggestion request. The query may be null, and results come back through onResult.
 */
private class LoadSuggestionsRef(
    private val window: WindowsLegacyDesktopWindow,
) : (String, String?, (List<String>) -> Unit) -> Unit {
    override fun invoke(kind: String, query: String?, onResult: (List<String>) -> Unit) {
        window.loadSuggestions(kind, query, onResult)
    }
}
