/*
 * Adapts the controller's contact-service step into a suspending state transform: it takes the
 * current UI state and returns the state the controller produces.
 */
package com.velvitix.windows.app.ui.legacy

import com.velvitix.windows.app.ui.controller.WindowsDesktopUiController
import com.velvitix.windows.app.ui.state.WindowsDesktopUiState

internal class DesktopContactServiceRef(
    private val controller: WindowsDesktopUiController,
) : suspend (WindowsDesktopUiState) -> WindowsDesktopUiState {
    override suspend fun invoke(state: WindowsDesktopUiState): WindowsDesktopUiState = controller.contactService(state)
}
