package com.velvitix.windows.app.ui

import androidx.compose.runtime.MutableState
import com.velvitix.windows.app.ui.controller.WindowsDesktopUiController
import com.velvitix.windows.app.ui.state.WindowsDesktopUiState

internal suspend fun createMembershipPaymentAndApply(
    controller: WindowsDesktopUiController,
    requested: WindowsDesktopUiState,
    requestedPlanCode: String,
    uiState: MutableState<WindowsDesktopUiState>
) {
    // The payment is created even if the plan changes meanwhile. Only applying its result is
    // skipped.
    val next = controller.createMembershipPayment(requested)
    // Only apply the result if the selected plan has not changed in the meantime
    if (uiState.value.membershipPaymentState.selectedPlanCode == requestedPlanCode) {
        uiState.value = next
    }
}
