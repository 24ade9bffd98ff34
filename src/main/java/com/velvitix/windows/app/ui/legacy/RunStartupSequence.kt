/*
 * Signals readiness first, then loads local state, syncs it, and passes both the local and synced
 * states to the controller to build the result.
 */
package com.velvitix.windows.app.ui.legacy

import com.velvitix.windows.app.ui.state.WindowsDesktopUiState

internal suspend fun WindowsLegacyDesktopWindow.runStartupSequence(
    onWindowReady: () -> Unit
): WindowsDesktopUiState {
    onWindowReady()
    val localFirstState = controller.loadInitialState()
    val syncedState = controller.syncOnStartup(localFirstState)
    return controller.applyStartupSync(localFirstState, syncedState)
}
