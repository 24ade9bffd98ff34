/*
 * Adapts the controller's membership-plan loading into a suspend state-to-state function, so it
 * can be passed wherever such a transform is expected.
 */
package com.velvitix.windows.app.ui.legacy

import com.velvitix.windows.app.ui.controller.WindowsDesktopUiController
import com.velvitix.windows.app.ui.state.WindowsDesktopUiState

internal class MembershipPlansLoader(
    private val controller: WindowsDesktopUiController
) : suspend (WindowsDesktopUiState) -> WindowsDesktopUiState {
    override suspend fun invoke(current: WindowsDesktopUiState): WindowsDesktopUiState = controller.loadMembershipPlans(current)
}
