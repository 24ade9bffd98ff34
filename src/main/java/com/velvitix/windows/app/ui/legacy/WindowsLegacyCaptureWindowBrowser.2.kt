package com.velvitix.windows.app.ui.legacy

import com.velvitix.windows.app.ui.state.WindowsCaptureWindowUiState

fun filterLegacyCaptureWindows(
    windows: List<WindowsCaptureWindowUiState>,
    query: String,
): List<WindowsCaptureWindowUiState> {
    // A blank or whitespace-only query returns the same list; matching is case-insensitive, and a
    // null process name never matches.
    val trimmed = query.trim()
    if (trimmed.isEmpty()) return windows
    return windows.filter { window ->
        window.title.contains(trimmed, ignoreCase = true) ||
            window.displayName.contains(trimmed, ignoreCase = true) ||
            window.processName.orEmpty().contains(trimmed, ignoreCase = true)
    }
}
