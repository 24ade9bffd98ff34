/*
 * Bundles the actions the legacy home panel hands to its host. Configuration edits arrive as a
 * transform of the AI record state, and suggestion searches return their results through a
 * callback.
 */
package com.velvitix.windows.app.ui.legacy

import com.velvitix.windows.app.ui.state.WindowsAiRecordUiState

data class WindowsLegacyHomeCallbacks(
    val onUpdateConfiguration: ((WindowsAiRecordUiState) -> WindowsAiRecordUiState) -> Unit,
    val onSearchSuggestions: (query: String, type: String?, onResult: (List<String>) -> Unit) -> Unit,
    val onBrowseCaptureWindows: () -> Unit,
    val onContactService: () -> Unit,
    val onStartOrStop: () -> Unit,
    val onReset: () -> Unit,
    val onLoginOrLogout: () -> Unit,
    val onMembership: () -> Unit,
    val onCheckUpdate: () -> Unit,
)
