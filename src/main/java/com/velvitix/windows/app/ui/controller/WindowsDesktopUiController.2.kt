package com.velvitix.windows.app.ui.controller

import com.velvitix.windows.app.membership.WindowsMembershipTier
import com.velvitix.windows.app.ui.state.WindowsDesktopUiState
import com.velvitix.windows.app.ui.state.WindowsMembershipPaymentUiState
import com.velvitix.windows.app.ui.state.WindowsNavigationRoute
import java.util.concurrent.CancellationException

class WindowsDesktopUiController(
    private val membershipPaymentPort: WindowsMembershipPaymentPort
) {

    suspend fun loadMembershipPlans(current: WindowsDesktopUiState): WindowsDesktopUiState {
        // runCatching also catches coroutine cancellation, so the failure branch rethrows
        // CancellationException to let cancellation propagate instead of showing it as an error.
        return runCatching {
            // Plans with a higher sortOrder come first, so the firstOrNull fallbacks below pick
            // the highest-ranked matching plan.
            membershipPaymentPort.listPlans().sortedByDescending { it.sortOrder }
        }.fold(
            onSuccess = { plans ->
                val preferredType = current.membershipPaymentState.preferredMembershipType
                val selectedPlanCode = current.membershipPaymentState.selectedPlanCode
                current.copy(
                    membershipPaymentState = current.membershipPaymentState.copy(
                        plans = plans,
                        // Keep the current selection if still offered, else prefer the requested type.
                        selectedPlanCode = selectedPlanCode?.takeIf { code -> plans.any { it.planCode == code } }
                            ?: plans.firstOrNull {
                                // Fallback order: a default plan of the preferred type, then any
                                // plan of that type, then any default plan, then the first plan.
                                // String equals with ignoreCase treats two nulls as equal, so a
                                // null preferred type matches only plans whose type is also null.
                                it.defaultSelected && it.membershipType.equals(preferredType, ignoreCase = true)
                            }?.planCode
                            ?: plans.firstOrNull {
                                it.membershipType.equals(preferredType, ignoreCase = true)
                            }?.planCode
                            ?: plans.firstOrNull { it.defaultSelected }?.planCode
                            ?: plans.firstOrNull()?.planCode,
                        isLoading = false,
                        errorText = if (plans.isEmpty()) "暂无可购买的会员套餐" else null
                    )
                )
            },
            onFailure = { throwable ->
                if (throwable is CancellationException) throw throwable
                current.copy(
                    membershipPaymentState = current.membershipPaymentState.copy(
                        isLoading = false,
                        errorText = throwable.message ?: "支付服务暂不可用，请稍后重试"
                    )
                )
            }
        )
    }

    /**
     * Choosing a plan drops the preferred type and every field of an earlier QR order, so a code
     * made for another plan is not left on screen. isLoading is left unchanged.
     */
    fun selectMembershipPlan(current: WindowsDesktopUiState, planCode: String): WindowsDesktopUiState {
        return current.copy(
            membershipPaymentState = current.membershipPaymentState.copy(
                selectedPlanCode = planCode,
                preferredMembershipType = null,
                entryNoticeText = null,
                currentOutTradeNo = null,
                qrCodeBase64Text = null,
                paymentStatusText = null,
                fulfillmentStatusText = null,
                expiresAtText = null,
                errorText = null
            )
        )
    }

    /**
     * Unlike prepareMembershipEntry, this keeps the selected plan and any QR order already shown.
     */
    fun openMembership(current: WindowsDesktopUiState): WindowsDesktopUiState {
        return current.copy(
            currentRoute = WindowsNavigationRoute.MEMBERSHIP,
            membershipPaymentState = current.membershipPaymentState.copy(
                preferredMembershipType = null,
                entryNoticeText = null
            )
        )
    }

    fun openMembershipUpgrade(
        current: WindowsDesktopUiState,
        tier: WindowsMembershipTier
    ): WindowsDesktopUiState {
        // Passes the lowercase enum name; plan types are compared ignoring case.
        return prepareMembershipEntry(
            current = current,
            preferredMembershipType = tier.name.lowercase(),
            noticeText = null
        )
    }

    private fun openMembershipRenewal(current: WindowsDesktopUiState): WindowsDesktopUiState {
        return prepareMembershipEntry(
            current = current,
            preferredMembershipType = null,
            noticeText = "您的会员已到期，续费后可继续使用记牌功能。"
        )
    }

    /**
     * Clearing selectedPlanCode makes the next loadMembershipPlans pick a plan afresh using
     * preferredMembershipType. The notice is set both globally and on the membership page.
     */
    private fun prepareMembershipEntry(
        current: WindowsDesktopUiState,
        preferredMembershipType: String?,
        noticeText: String?
    ): WindowsDesktopUiState {
        return current.copy(
            currentRoute = WindowsNavigationRoute.MEMBERSHIP,
            globalNoticeText = noticeText,
            pendingMembershipPrompt = null,
            membershipPaymentState = current.membershipPaymentState.copy(
                selectedPlanCode = null,
                preferredMembershipType = preferredMembershipType,
                entryNoticeText = noticeText,
                currentOutTradeNo = null,
                qrCodeBase64Text = null,
                paymentStatusText = null,
                fulfillmentStatusText = null,
                expiresAtText = null,
                isLoading = false,
                errorText = null
            )
        )
    }

    suspend fun createMembershipPayment(current: WindowsDesktopUiState): WindowsDesktopUiState {
        // Without a login, no order is created and no loading state or error is kept.
        if (!current.profileState.isLoggedIn) {
            return openLogin(current).copy(
                membershipPaymentState = current.membershipPaymentState.copy(
                    isLoading = false,
                    errorText = null
                )
            )
        }
        // With no plan selected, the port is never called.
        val planCode = current.membershipPaymentState.selectedPlanCode
            ?: return current.copy(
                membershipPaymentState = current.membershipPaymentState.copy(
                    errorText = "请选择会员套餐"
                )
            )
        // Both outcomes are built from this copy, so the returned state always has isLoading
        // false.
        val loading = current.copy(
            membershipPaymentState = current.membershipPaymentState.copy(
                isLoading = true,
                errorText = null
            )
        )
        // On success the scan instructions are put in errorText.
        return runCatching { membershipPaymentPort.createQrPayment(planCode) }
            .fold(
                onSuccess = { payment ->
                    loading.copy(
                        membershipPaymentState = loading.membershipPaymentState.copy(
                            isLoading = false,
                            currentOutTradeNo = payment.outTradeNo,
                            qrCodeBase64Text = payment.qrCodeBase64,
                            paymentStatusText = payment.status,
                            fulfillmentStatusText = payment.fulfillmentStatus,
                            expiresAtText = payment.expiresAt,
                            errorText = "请使用微信扫码支付，支付完成后会员会自动生效"
                        )
                    )
                },
                onFailure = { throwable ->
                    if (throwable is CancellationException) throw throwable
                    loading.copy(
                        membershipPaymentState = loading.membershipPaymentState.copy(
                            isLoading = false,
                            errorText = throwable.message ?: "支付服务暂不可用，请稍后重试"
                        )
                    )
                }
            )
    }

}
