/*
 * Wraps the controller's membership payment call as a suspend state-to-state function, usable
 * wherever such a transition is accepted.
 */
package com.velvitix.windows.app.ui.legacy

import com.velvitix.windows.app.ui.controller.WindowsDesktopUiController
import com.velvitix.windows.app.ui.state.WindowsDesktopUiState

internal class MembershipPaymentAction(
    private val controller: WindowsDesktopUiController
) : suspend (WindowsDesktopUiState) -> WindowsDesktopUiState {
    override suspend fun invoke(current: WindowsDesktopUiState): WindowsDesktopUiState =
        controller.createMembershipPayment(current)
}
