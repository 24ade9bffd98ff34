/*
 * Refreshes the selected capture window's preview through the controller and publishes the
 * returned UI state.
 */
package com.velvitix.windows.app.ui

import androidx.compose.runtime.MutableState
import com.velvitix.windows.app.ui.controller.WindowsDesktopUiController
import com.velvitix.windows.app.ui.state.WindowsDesktopUiState

internal class RefreshCapturePreviewAction(
    private val controller: WindowsDesktopUiController,
    private val uiState: MutableState<WindowsDesktopUiState>,
) {
    suspend fun refresh() {
        // The state is read before the suspending call, so writes made meanwhile get replaced.
        uiState.value = controller.refreshSelectedCaptureWindowPreview(uiState.value)
    }
}
