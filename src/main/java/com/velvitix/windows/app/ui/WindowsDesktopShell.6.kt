package com.velvitix.windows.app.ui

import androidx.compose.runtime.MutableState
import com.velvitix.windows.app.account.WindowsAccountFlowState
import com.velvitix.windows.app.analytics.WindowsAnalytics
import com.velvitix.windows.app.ui.controller.WindowsDesktopUiController
import com.velvitix.windows.app.ui.state.WindowsDesktopUiState
import com.velvitix.windows.app.ui.state.WindowsNavigationRoute
import com.velvitix.windows.app.ui.state.WindowsRecordingState
import java.awt.Window
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun submitLogin(
    controller: WindowsDesktopUiController,
    analytics: WindowsAnalytics,
    scope: CoroutineScope,
    authJob: MutableState<Job?>,
    uiState: MutableState<WindowsDesktopUiState>,
) {
    // A login already in progress is not started again. This returns before touching the UI state.
    // A finished job left in authJob does not block, because only an active one is checked.
    authJob.value?.takeIf { it.isActive }?.let { return }
    val startedState = controller.beginSubmitLogin(readUiState(uiState))
    writeUiState(uiState, startedState)
    // Any flow other than AUTHENTICATING means the controller did not start a login. No request is
    // launched and no start event is tracked.
    if (startedState.authState.flow != WindowsAccountFlowState.AUTHENTICATING) {
        return
    }
    analytics.track("Auth_SMS_LoginStarted")
    val job = scope.launch {
        try {
            val update = controller.completeSubmitLogin(startedState.authState)
            // The update is applied to the state read now, not to startedState, so edits made
            // while the request ran are kept.
            writeUiState(
                uiState,
                controller.applyAuthUpdate(
                    readUiState(uiState),
                    update,
                ),
            )
            if (update.closeDialog) {
                update.accountSnapshot?.identity?.userId?.let(analytics::setAccount)
                analytics.track("Auth_SMS_Login_Success")
                analytics.track("User_Login_Success")
                writeUiState(uiState, controller.refreshPromotion(readUiState(uiState), true))
            } else {
                update.authState.errorMessage?.let { message ->
                    analytics.track(
                        "Auth_SMS_Login_Failed",
                        mapOf("error" to message),
                    )
                }
            }
        } finally {
            // Runs on success, failure and cancellation, so a later submit is never blocked by a
            // dead job.
            authJob.value = null
        }
    }
    authJob.value = job
}

private fun submitPromotionCode(
    controller: WindowsDesktopUiController,
    scope: CoroutineScope,
    uiState: MutableState<WindowsDesktopUiState>,
) {
    val startedState = controller.beginPromotionBind(readUiState(uiState))
    writeUiState(uiState, startedState)
    // If the controller did not mark the bind as submitting, nothing is sent.
    if (!startedState.promotionState.isSubmitting) {
        return
    }
    scope.launch {
        writeUiState(uiState, controller.completePromotionBind(startedState))
    }
}

private fun onRouteSelected(
    controller: WindowsDesktopUiController,
    analytics: WindowsAnalytics,
    showAboutUs: MutableState<Boolean>,
    showProductPrinciple: MutableState<Boolean>,
    uiState: MutableState<WindowsDesktopUiState>,
    route: WindowsNavigationRoute,
) {
    setShowAboutUs(showAboutUs, false)
    setShowProductPrinciple(showProductPrinciple, false)
    writeUiState(
        uiState,
        when {
            // A logged-out user tapping PROFILE gets the login flow instead of a route change.
            route == WindowsNavigationRoute.PROFILE && !readUiState(uiState).profileState.isLoggedIn ->
                controller.openLogin(readUiState(uiState))
            route == WindowsNavigationRoute.MEMBERSHIP ->
                controller.openMembership(readUiState(uiState))
            else -> readUiState(uiState).copy(route = route)
        },
    )
    when (route) {
        WindowsNavigationRoute.AI_RECORD -> analytics.track("Page_AIRecord")
        WindowsNavigationRoute.PROFILE -> {
            // Checked after the write, so a logged-out tap tracks no page view.
            if (readUiState(uiState).profileState.isLoggedIn) {
                analytics.track("Page_Profile")
            }
        }
        WindowsNavigationRoute.MEMBERSHIP,
        WindowsNavigationRoute.HELP_CENTER -> Unit
    }
}

private fun onConfigurationUpdate(
    controller: WindowsDesktopUiController,
    uiState: MutableState<WindowsDesktopUiState>,
    transform: (WindowsDesktopUiState) -> WindowsDesktopUiState,
) {
    writeUiState(uiState, controller.updateConfiguration(readUiState(uiState), transform))
}

private fun onCaptureOrBrowse(
    scope: CoroutineScope,
    updateRequired: MutableState<Boolean>,
    showUpdatePrompt: MutableState<Boolean>,
    uiState: MutableState<WindowsDesktopUiState>,
    window: Window,
    windowBrowserVisible: MutableState<Boolean>,
    windowBrowserLoading: MutableState<Boolean>,
    controller: WindowsDesktopUiController,
    startInFlight: MutableState<Boolean>,
    analytics: WindowsAnalytics,
) {
    // Order matters: the update prompt wins over window selection, and both come before the
    // in-flight guard, so neither sets the flag.
    if (readUpdateRequired(updateRequired)) {
        setShowUpdatePrompt(showUpdatePrompt, true)
        return
    }
    if (readUiState(uiState).selectedCaptureWindowId == null) {
        openWindowBrowser(window, windowBrowserVisible, scope, windowBrowserLoading, controller, uiState)
        return
    }
    // Guards against a second start while one is pending. The flag is passed to startCapture and
    // is not cleared here.
    if (readStartInFlight(startInFlight)) return
    writeStartInFlight(startInFlight, true)
    val attemptId = UUID.randomUUID().toString()
    // Null if the selected id is no longer among captureWindows.
    val selectedWindow = readUiState(uiState).captureWindows.firstOrNull { it.id == readUiState(uiState).selectedCaptureWindowId }
    val attemptStartedAtMs = System.currentTimeMillis()
    // Taken before STARTING is written, so startCapture gets the state as it was before the
    // attempt.
    val requestedState = readUiState(uiState)
    val startedState = requestedState.copy(
        recordingState = WindowsRecordingState.STARTING,
        statusMessage = "正在启动记牌",
        attemptId = attemptId,
        captureFailure = null,
        failureBanner = null,
    )
    writeUiState(uiState, startedState)
    scope.launch {
        startCapture(
            attemptId = attemptId,
            selectedWindow = selectedWindow,
            requestedState = requestedState,
            analytics = analytics,
            controller = controller,
            attemptStartedAtMs = attemptStartedAtMs,
            startedState = startedState,
            uiState = uiState,
            window = window,
            startInFlight = startInFlight,
        )
    }
}

private fun onPlanSelected(
    controller: WindowsDesktopUiController,
    uiState: MutableState<WindowsDesktopUiState>,
    planCode: String,
) {
    // Plan changes are ignored while a payment request is loading.
    if (readUiState(uiState).membershipPaymentState.isLoading) {
        return
    }
    writeUiState(uiState, controller.selectMembershipPlan(readUiState(uiState), planCode))
}
