package com.velvitix.windows.app.ui

import androidx.compose.runtime.MutableState
import com.velvitix.windows.app.analytics.WindowsAnalytics
import com.velvitix.windows.app.membership.WindowsMembershipTier
import com.velvitix.windows.app.ui.components.WindowsMembershipTopEntryKind
import com.velvitix.windows.app.ui.components.membershipTopEntryAnalyticsSource
import com.velvitix.windows.app.ui.controller.WindowsDesktopUiController
import com.velvitix.windows.app.ui.settings.WindowsPokerOverlayPreferences
import com.velvitix.windows.app.ui.state.WindowsDesktopDialog
import com.velvitix.windows.app.ui.state.WindowsDesktopUiState
import java.awt.Window
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun onMembershipPaymentClick(
    controller: WindowsDesktopUiController,
    scope: CoroutineScope,
    uiState: MutableState<WindowsDesktopUiState>,
    showMembershipPayment: MutableState<Boolean>,
) {
    // A logged-out user gets the login dialog instead, and the payment view is kept closed.
    if (!uiState.value.profileState.isLoggedIn) {
        showMembershipPayment.value = false
        uiState.value = controller.openLogin(uiState.value)
    } else {
        showMembershipPayment.value = true
        val payment = uiState.value.membershipPaymentState
        // An existing order is reused while it is still being polled or has already succeeded.
        val reusable = payment.outTradeNo != null && (
            controller.shouldPollMembershipPayment(payment) ||
                payment.fulfillmentStatus.equals("succeeded", ignoreCase = true)
            )
        // With nothing selected, or with a reusable order, the payment view just opens on the
        // current state without creating an order.
        if (!reusable && payment.selectedPlanCode != null) {
            // Captured once so the same plan code goes to both the selection and the order
            // request.
            val requestedPlanCode = payment.selectedPlanCode
            val state = controller.selectMembershipPlan(uiState.value, requestedPlanCode)
            // Loading is set and any old error is cleared before the request starts, so the view
            // shows progress instead of a stale message.
            val requested = state.copy(
                membershipPaymentState = state.membershipPaymentState.copy(
                    isLoading = true,
                    errorMessage = null,
                ),
            )
            uiState.value = requested
            // The result replaces whatever uiState holds when the call returns. It is built from
            // the `requested` snapshot, so state changes made while the order was being created
            // are overwritten.
            scope.launch {
                uiState.value = controller.createMembershipPayment(requested, requestedPlanCode)
            }
        }
    }
}

private fun onTopMembershipClick(
    analytics: WindowsAnalytics,
    controller: WindowsDesktopUiController,
    uiState: MutableState<WindowsDesktopUiState>,
    kind: WindowsMembershipTopEntryKind,
) {
    // The click is tracked before the membership view opens, tagged with the entry it came from.
    analytics.track(
        "Purchase_Entry_Clicked",
        mapOf("source" to membershipTopEntryAnalyticsSource(kind)),
    )
    uiState.value = controller.openMembership(uiState.value)
}

private fun onLoginClick(
    controller: WindowsDesktopUiController,
    uiState: MutableState<WindowsDesktopUiState>,
) {
    uiState.value = controller.openLogin(uiState.value)
}

private fun onLogoutConfirmed(
    analytics: WindowsAnalytics,
    controller: WindowsDesktopUiController,
    scope: CoroutineScope,
    uiState: MutableState<WindowsDesktopUiState>,
) {
    analytics.track("Profile_AccountSettings_Logout")
    analytics.track("User_Logout")
    // The synchronous part updates the UI immediately; the rest of the logout finishes in the
    // background.
    uiState.value = controller.beginLogout(uiState.value)
    scope.launch {
        // Unlike payment creation, this reads uiState.value when the coroutine runs, after
        // beginLogout's state is in place.
        uiState.value = controller.finishLogout(uiState.value)
    }
}

private fun onPromotionClick(
    controller: WindowsDesktopUiController,
    uiState: MutableState<WindowsDesktopUiState>,
) {
    uiState.value = controller.openPromotion(uiState.value)
}

private fun onCaptureWindowSelected(
    controller: WindowsDesktopUiController,
    scope: CoroutineScope,
    uiState: MutableState<WindowsDesktopUiState>,
    window: Window,
    windowBrowserVisible: MutableState<Boolean>,
    windowId: String,
) {
    uiState.value = controller.selectCaptureWindow(uiState.value, windowId)
    // The browser closes at once, without waiting for the window list refresh below.
    closeWindowBrowser(window, windowBrowserVisible)
    scope.launch {
        uiState.value = controller.refreshCaptureWindows(uiState.value)
    }
}

private fun onPokerOverlayPreferencesChanged(
    controller: WindowsDesktopUiController,
    uiState: MutableState<WindowsDesktopUiState>,
    preferences: WindowsPokerOverlayPreferences,
) {
    uiState.value = controller.updateConfiguration(uiState.value) {
        it.updatePokerOverlayPreferences(preferences)
    }
}

private fun onManualReset(
    analytics: WindowsAnalytics,
    controller: WindowsDesktopUiController,
    uiState: MutableState<WindowsDesktopUiState>,
) {
    // Tracked before the reset so every manual reset is counted.
    analytics.track("Game_Manual_Reset")
    uiState.value = controller.resetGame(uiState.value)
}

private fun onAuthPhoneChanged(
    controller: WindowsDesktopUiController,
    uiState: MutableState<WindowsDesktopUiState>,
    phone: String,
) {
    uiState.value = controller.updateAuthPhone(uiState.value, phone)
}

private fun onAuthAgreementChanged(
    controller: WindowsDesktopUiController,
    uiState: MutableState<WindowsDesktopUiState>,
    agreed: Boolean,
) {
    uiState.value = controller.updateAuthAgreement(uiState.value, agreed)
}

private fun onAuthCodeChanged(
    controller: WindowsDesktopUiController,
    uiState: MutableState<WindowsDesktopUiState>,
    analytics: WindowsAnalytics,
    scope: CoroutineScope,
    authJob: MutableState<Job?>,
    input: String,
) {
    // This is taken before the update, so only the step to exactly four digits submits. A paste
    // going from 0 to 4 submits once. Deleting one digit and retyping it submits again.
    val previousLength = uiState.value.authState.code.length
    uiState.value = controller.updateAuthCode(uiState.value, input)
    // Submit automatically once the code has just been completed to four digits.
    if (previousLength < 4 && uiState.value.authState.code.length == 4) {
        submitLogin(controller, analytics, scope, authJob, uiState)
    }
}

private fun onBackToAuthPhone(
    controller: WindowsDesktopUiController,
    uiState: MutableState<WindowsDesktopUiState>,
) {
    uiState.value = controller.backToAuthPhone(uiState.value)
}

private fun onDismissLoginDialog(
    controller: WindowsDesktopUiController,
    uiState: MutableState<WindowsDesktopUiState>,
) {
    uiState.value = controller.dismissDialog(uiState.value)
}

private fun onUpgradeMembership(
    controller: WindowsDesktopUiController,
    uiState: MutableState<WindowsDesktopUiState>,
) {
    // Only NEED_SVIP asks for SVIP. Every other dialog value, including none, upgrades to VIP.
    val tier = if (uiState.value.dialog == WindowsDesktopDialog.NEED_SVIP) {
        WindowsMembershipTier.SVIP
    } else {
        WindowsMembershipTier.VIP
    }
    uiState.value = controller.openMembershipUpgrade(uiState.value, tier)
}

private fun onDismissMembershipDialog(
    controller: WindowsDesktopUiController,
    uiState: MutableState<WindowsDesktopUiState>,
) {
    uiState.value = controller.dismissDialog(uiState.value)
}

private fun onConfirmDeviceMismatch(
    controller: WindowsDesktopUiController,
    uiState: MutableState<WindowsDesktopUiState>,
) {
    uiState.value = controller.confirmDeviceMismatch(uiState.value)
}

private fun onDismissCustomerServiceDialog(
    controller: WindowsDesktopUiController,
    uiState: MutableState<WindowsDesktopUiState>,
) {
    uiState.value = controller.dismissDialog(uiState.value)
}

private fun onPromotionCodeChanged(
    controller: WindowsDesktopUiController,
    uiState: MutableState<WindowsDesktopUiState>,
    code: String,
) {
    uiState.value = controller.updatePromotionCode(uiState.value, code)
}

private fun onDismissPromotionInput(
    controller: WindowsDesktopUiController,
    uiState: MutableState<WindowsDesktopUiState>,
) {
    uiState.value = controller.dismissPromotionInput(uiState.value)
}

private fun onDismissPromotionBound(
    controller: WindowsDesktopUiController,
    uiState: MutableState<WindowsDesktopUiState>,
) {
    uiState.value = controller.dismissPromotionBound(uiState.value)
}

private fun onDismissPromotionNotice(
    controller: WindowsDesktopUiController,
    uiState: MutableState<WindowsDesktopUiState>,
) {
    uiState.value = controller.dismissPromotionNotice(uiState.value)
}
