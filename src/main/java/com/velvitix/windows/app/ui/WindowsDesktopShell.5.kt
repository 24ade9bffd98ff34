package com.velvitix.windows.app.ui

import androidx.compose.runtime.MutableState
import com.velvitix.windows.app.account.WindowsAccountFlowState
import com.velvitix.windows.app.analytics.WindowsAnalytics
import com.velvitix.windows.app.membership.WindowsMembershipRefreshReason
import com.velvitix.windows.app.ui.controller.WindowsDesktopUiController
import com.velvitix.windows.app.ui.state.WindowsDesktopUiState
import java.awt.Window
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun restoreMainWindow(window: Window) {
    // The window is made visible first, since bringing a hidden window to front or focusing it has
    // no effect.
    window.isVisible = true
    window.toFront()
    window.requestFocus()
}

private fun refreshWindowBrowser(
    scope: CoroutineScope,
    windowBrowserLoading: MutableState<Boolean>,
    controller: WindowsDesktopUiController,
    uiState: MutableState<WindowsDesktopUiState>,
) {
    // Skips overlapping refreshes; the finally block resets the flag even if the refresh throws.
    if (isWindowBrowserLoading(windowBrowserLoading)) return
    setWindowBrowserLoading(windowBrowserLoading, true)
    scope.launch {
        try {
            setUiState(uiState, controller.refreshCaptureWindowPreviews(uiStateOf(uiState)))
        } finally {
            setWindowBrowserLoading(windowBrowserLoading, false)
        }
    }
}

// The main window stays disabled while the window browser is shown.
private fun openWindowBrowser(
    window: Window,
    windowBrowserVisible: MutableState<Boolean>,
    scope: CoroutineScope,
    windowBrowserLoading: MutableState<Boolean>,
    controller: WindowsDesktopUiController,
    uiState: MutableState<WindowsDesktopUiState>,
) {
    setWindowBrowserVisible(windowBrowserVisible, true)
    window.isEnabled = false
    refreshWindowBrowser(scope, windowBrowserLoading, controller, uiState)
}

private fun closeWindowBrowser(
    window: Window,
    windowBrowserVisible: MutableState<Boolean>,
) {
    setWindowBrowserVisible(windowBrowserVisible, false)
    window.isEnabled = true
    restoreMainWindow(window)
}

private fun refreshAccount(
    scope: CoroutineScope,
    controller: WindowsDesktopUiController,
    uiState: MutableState<WindowsDesktopUiState>,
    reason: WindowsMembershipRefreshReason,
    dismissAfter: Boolean = false,
) {
    scope.launch {
        val snapshot = controller.refreshAccount(reason)
        setUiState(uiState, controller.applyAccountSnapshot(uiStateOf(uiState), snapshot))
        if (dismissAfter) {
            setUiState(uiState, controller.dismissDialog(uiStateOf(uiState)))
        }
    }
}

private fun sendCode(
    controller: WindowsDesktopUiController,
    analytics: WindowsAnalytics,
    scope: CoroutineScope,
    authJob: MutableState<Job?>,
    uiState: MutableState<WindowsDesktopUiState>,
) {
    // Only one send may run at a time; while the previous job is still active this call does
    // nothing.
    authJobOf(authJob)?.takeIf(Job::isActive)?.let { return }
    // The same timestamp goes to both the begin and complete steps so they agree on when the send
    // started.
    val nowEpochMs = System.currentTimeMillis()
    val sendingState = controller.beginSendLoginCode(uiStateOf(uiState), nowEpochMs)
    setUiState(uiState, sendingState)
    // beginSendLoginCode can leave the flow in another state, such as a refused request; then no
    // event is tracked and no job starts.
    if (sendingState.authState.flow != WindowsAccountFlowState.SENDING_CODE) return
    analytics.track("Auth_SMS_CodeSending")
    setAuthJob(authJob, scope.launch {
        try {
            val authState = controller.completeSendLoginCode(sendingState.authState, nowEpochMs)
            // Ignore results of an outdated send operation.
            if (uiStateOf(uiState).authState.operationId != authState.operationId) return@launch
            // State is re-read after the suspension so changes made meanwhile are kept; only
            // authState is replaced.
            setUiState(uiState, uiStateOf(uiState).copy(authState = authState))
            if (authState.flow == WindowsAccountFlowState.CODE_SENT) {
                analytics.track("Auth_SMS_CodeSent")
            }
        } finally {
            // Cleared even on failure or cancellation, so a later send is not blocked.
            setAuthJob(authJob, null)
        }
    })
}
