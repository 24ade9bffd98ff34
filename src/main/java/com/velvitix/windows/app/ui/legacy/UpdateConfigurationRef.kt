/*
 * Forwards a transform over the AI-record UI state unchanged to the window's configuration update,
 * as a callable.
 */
package com.velvitix.windows.app.ui.legacy

import com.velvitix.windows.app.ui.state.WindowsAiRecordUiState

private class UpdateConfigurationRef(
    private val window: WindowsLegacyDesktopWindow,
) : ((WindowsAiRecordUiState) -> WindowsAiRecordUiState) -> Unit {
    override fun invoke(transform: (WindowsAiRecordUiState) -> WindowsAiRecordUiState) {
        window.updateConfiguration(transform)
    }
}
