/*
 * Stops recording through the controller, tracking one event before the stop and another after the
 * new state is stored.
 */
package com.velvitix.windows.app.ui

import androidx.compose.runtime.MutableState
import com.velvitix.windows.app.analytics.WindowsAnalytics
import com.velvitix.windows.app.ui.controller.WindowsDesktopUiController
import com.velvitix.windows.app.ui.state.WindowsDesktopUiState

internal suspend fun stopRecordingTracked(
    analytics: WindowsAnalytics,
    controller: WindowsDesktopUiController,
    uiState: MutableState<WindowsDesktopUiState>
) {
    analytics.track("Home_StopTracking")
    uiState.value = controller.stopRecording(uiState.value)
    // This event is not sent if stopRecording throws, since nothing here catches the error.
    analytics.track("Game_Recording_Stopped")
}
