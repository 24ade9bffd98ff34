/*
 * Logs out through the controller, then merges the returned snapshot into the UI state.
 */
package com.velvitix.windows.app.ui

import androidx.compose.runtime.MutableState
import com.velvitix.windows.app.ui.controller.WindowsDesktopUiController
import com.velvitix.windows.app.ui.state.WindowsDesktopUiState

internal suspend fun logoutAndApplySnapshot(
    controller: WindowsDesktopUiController,
    uiState: MutableState<WindowsDesktopUiState>
) {
    val snapshot = controller.logoutAccount()
    // Reads the state after logout returns, so the snapshot merges into the latest value.
    uiState.value = controller.applyLogoutSnapshot(uiState.value, snapshot)
}
