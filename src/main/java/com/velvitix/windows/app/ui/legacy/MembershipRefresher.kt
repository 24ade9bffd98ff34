/*
 * Builds a suspend state transform that refreshes the membership payment through the window's
 * controller and may chain a membership refresh.
 */
package com.velvitix.windows.app.ui.legacy

import com.velvitix.windows.app.membership.WindowsMembershipRefreshReason
import com.velvitix.windows.app.ui.state.WindowsDesktopUiState

internal class MembershipRefresher(
    private val window: WindowsLegacyDesktopWindow
) {
    suspend operator fun invoke(current: WindowsDesktopUiState): WindowsDesktopUiState {
        val paymentRefreshed = window.controller.refreshMembershipPayment(current)
        // Only a succeeded fulfillment, matched in any letter case, triggers the foreground
        // membership refresh; any other status returns the payment-refreshed state.
        return if (paymentRefreshed.membershipPaymentState.fulfillmentStatus.equals("succeeded", ignoreCase = true)) {
            window.controller.refreshMembership(paymentRefreshed, WindowsMembershipRefreshReason.FOREGROUND)
        } else {
            paymentRefreshed
        }
    }
}
