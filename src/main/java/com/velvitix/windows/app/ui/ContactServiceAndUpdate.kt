/*
 * Passes the current UI state to the controller's contact-service call and writes the returned
 * state back into the observable holder.
 */
package com.velvitix.windows.app.ui

import androidx.compose.runtime.MutableState
import com.velvitix.windows.app.ui.controller.WindowsDesktopUiController
import com.velvitix.windows.app.ui.state.WindowsDesktopUiState

internal suspend fun contactServiceAndUpdate(
    controller: WindowsDesktopUiController,
    uiState: MutableState<WindowsDesktopUiState>
) {
    uiState.value = controller.contactService(uiState.value)
}
