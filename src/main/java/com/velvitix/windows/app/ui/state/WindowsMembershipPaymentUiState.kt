/*
 * Immutable snapshot of the membership payment screen: offered plans and selection, the pending
 * order with its QR code, payment and fulfillment status, expiry and loading state.
 */
package com.velvitix.windows.app.ui.state

import com.velvitix.windows.app.ui.controller.WindowsMembershipPlan

/**
 * Every field has a default, so a no-argument instance is an empty, idle state.
 */
data class WindowsMembershipPaymentUiState(
    val plans: List<WindowsMembershipPlan> = emptyList(),
    val selectedPlanCode: String? = null,
    val preferredMembershipType: String? = null,
    val entryNotice: String? = null,
    val outTradeNo: String? = null,
    val qrCodeBase64: String? = null,
    val status: String? = null,
    val fulfillmentStatus: String? = null,
    val expiresAt: String? = null,
    val isLoading: Boolean = false,
    val message: String? = null
)
