package com.velvitix.windows.app.ui.controller

import com.velvitix.windows.app.account.WindowsAccountFlowState
import com.velvitix.windows.app.account.WindowsAccountOperationResult
import com.velvitix.windows.app.account.WindowsAccountSnapshot
import com.velvitix.windows.app.bootstrap.WindowsAppBootstrap
import com.velvitix.windows.app.membership.WindowsMembershipRefreshReason
import com.velvitix.windows.app.session.WindowsSessionAnomalyEvent
import com.velvitix.windows.app.session.WindowsSessionAnomalyKind
import com.velvitix.windows.app.ui.state.WindowsDesktopDialog
import com.velvitix.windows.app.ui.state.WindowsDesktopUiState

internal class WindowsDesktopUiController(
    private val appBootstrap: WindowsAppBootstrap = WindowsAppBootstrap.getInstance(),
) {
    fun handleSessionAnomaly(
        current: WindowsDesktopUiState,
        event: WindowsSessionAnomalyEvent,
    ): WindowsDesktopUiState {
        // The logout snapshot is applied first, and the dialog set afterwards stays on top of it.
        val loggedOutState = applyLogoutSnapshot(current, accountCoordinator().reconcileInvalidatedSession(event.userId))
        return loggedOutState.copy(
            dialog = when (event.kind) {
                WindowsSessionAnomalyKind.UNAUTHORIZED -> WindowsDesktopDialog.LOGIN
                WindowsSessionAnomalyKind.DEVICE_MISMATCH -> WindowsDesktopDialog.DEVICE_MISMATCH
            },
        )
    }

    fun confirmDeviceMismatch(current: WindowsDesktopUiState): WindowsDesktopUiState =
        openLogin(current)

    /**
     * Clears the message too, so it cannot show under the next dialog.
     */
    fun dismissDialog(current: WindowsDesktopUiState): WindowsDesktopUiState =
        current.copy(dialog = null, dialogMessage = null)

    fun updateAuthPhone(current: WindowsDesktopUiState, input: String): WindowsDesktopUiState =
        current.copy(authState = authController().updatePhone(current.authState, input))

    fun updateAuthAgreement(current: WindowsDesktopUiState, accepted: Boolean): WindowsDesktopUiState =
        current.copy(authState = authController().updateAgreement(current.authState, accepted))

    fun updateAuthCode(current: WindowsDesktopUiState, input: String): WindowsDesktopUiState =
        current.copy(authState = authController().updateCode(current.authState, input))

    fun tickAuth(current: WindowsDesktopUiState, nowMs: Long): WindowsDesktopUiState =
        current.copy(authState = authController().tick(current.authState, nowMs))

    fun backToAuthPhone(current: WindowsDesktopUiState): WindowsDesktopUiState =
        current.copy(authState = authController().backToPhone(current.authState))

    fun beginSendLoginCode(current: WindowsDesktopUiState, nowMs: Long): WindowsDesktopUiState =
        current.copy(authState = authController().beginSend(current.authState, nowMs))

    suspend fun completeSendLoginCode(authState: WindowsAuthUiState, nowMs: Long): WindowsAuthUiState =
        authController().completeSend(authState, nowMs)

    suspend fun sendLoginCode(current: WindowsDesktopUiState, nowMs: Long): WindowsDesktopUiState {
        val sending = beginSendLoginCode(current, nowMs)
        // The send step runs only when beginSendLoginCode moved the flow to SENDING_CODE;
        // otherwise the refused state comes back unchanged.
        return if (sending.authState.flow == WindowsAccountFlowState.SENDING_CODE) {
            sending.copy(authState = completeSendLoginCode(sending.authState, nowMs))
        } else sending
    }

    suspend fun submitLogin(current: WindowsDesktopUiState): WindowsDesktopUiState {
        val authenticating = beginSubmitLogin(current)
        // If beginSubmitLogin did not move the flow to AUTHENTICATING, the login was refused, so
        // it returns without calling completeSubmitLogin.
        if (authenticating.authState.flow != WindowsAccountFlowState.AUTHENTICATING) return authenticating
        return applyAuthUpdate(authenticating, completeSubmitLogin(authenticating.authState))
    }

    fun beginSubmitLogin(current: WindowsDesktopUiState): WindowsDesktopUiState =
        current.copy(authState = authController().beginLogin(current.authState))

    /**
     * Takes only the auth state and returns an update, so the result can be applied later to
     * whatever UI state is current by then.
     */
    suspend fun completeSubmitLogin(authState: WindowsAuthUiState): WindowsDesktopAuthUpdate {
        var operationResult: WindowsAccountOperationResult? = null
        val nextUi = authController { operationResult = it }.completeLogin(authState)
        // operationResult is filled only through the callback, so it can stay null; the snapshot
        // is kept only when the flow ended LOGGED_IN, and the dialog closes only if one exists.
        val snapshot = operationResult?.snapshot.takeIf { nextUi.flow == WindowsAccountFlowState.LOGGED_IN }
        return WindowsDesktopAuthUpdate(
            authState = nextUi,
            accountSnapshot = snapshot,
            closeDialog = nextUi.flow == WindowsAccountFlowState.LOGGED_IN && snapshot != null,
        )
    }

    fun applyAuthUpdate(current: WindowsDesktopUiState, update: WindowsDesktopAuthUpdate): WindowsDesktopUiState {
        // Drops a result whose operationId differs from the current auth state, so a login that
        // finished after a newer attempt began (or after the state moved on) leaves the UI
        // unchanged.
        if (current.authState.operationId != update.authState.operationId) return current
        val accountState = update.accountSnapshot?.let { applyAccountSnapshot(current, it) } ?: current
        return accountState.copy(
            authState = update.authState,
            dialog = if (update.closeDialog) null else accountState.dialog,
        )
    }

    suspend fun refreshAccount(reason: WindowsMembershipRefreshReason): WindowsAccountSnapshot {
        // Diagnostics are told of the recovered network before the account refresh starts.
        if (reason == WindowsMembershipRefreshReason.NETWORK_RECOVERY) {
            appBootstrap.diagnosticRuntime.onNetworkRecovered()
        }
        return accountCoordinator().refresh(reason)
    }

    suspend fun refreshMembership(
        current: WindowsDesktopUiState,
        reason: WindowsMembershipRefreshReason,
    ): WindowsDesktopUiState = applyAccountSnapshot(current, refreshAccount(reason))
}
