package com.velvitix.windows.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvitix.windows.app.analytics.WindowsAnalytics
import com.velvitix.windows.app.analytics.createWindowsSlsAnalytics
import com.velvitix.windows.app.membership.WindowsMembershipRefreshReason
import com.velvitix.windows.app.settings.WindowsBuildEnvironment
import com.velvitix.windows.app.ui.components.WindowsCustomerServiceDialog
import com.velvitix.windows.app.ui.components.WindowsDeviceMismatchDialog
import com.velvitix.windows.app.ui.components.WindowsLoginDialog
import com.velvitix.windows.app.ui.components.WindowsMembershipGateDialog
import com.velvitix.windows.app.ui.components.WindowsNavRail
import com.velvitix.windows.app.ui.components.WindowsPromotionBoundDialog
import com.velvitix.windows.app.ui.components.WindowsPromotionInputDialog
import com.velvitix.windows.app.ui.components.WindowsPromotionNoticeDialog
import com.velvitix.windows.app.ui.components.WindowsUpdateDialog
import com.velvitix.windows.app.ui.controller.WindowsDesktopUiController
import com.velvitix.windows.app.ui.overlay.WindowsPokerOverlayPresentationBuilder
import com.velvitix.windows.app.ui.overlay.WindowsPokerOverlayWindow
import com.velvitix.windows.app.ui.picker.WindowsCaptureWindowBrowser
import com.velvitix.windows.app.ui.state.WindowsDesktopDialog
import com.velvitix.windows.app.ui.state.WindowsDesktopUiState
import com.velvitix.windows.app.ui.state.WindowsNavigationRoute
import com.velvitix.windows.app.ui.state.WindowsRecordingState
import com.velvitix.windows.app.ui.state.WindowsStartupSyncState
import com.velvitix.windows.app.ui.theme.WindowsPokerColors
import com.velvitix.windows.app.update.WindowsUpdateCoordinator
import com.velvitix.windows.app.update.WindowsUpdateRelease
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.awt.Window

private const val STRATEGY_PRELOAD_DEBOUNCE_MS = 300L
private const val USER_AGREEMENT_URL = "https://www.vendor.example/agreements/user-agreement.html"
private const val PRIVACY_POLICY_URL = "https://www.vendor.example/agreements/privacy-policy.html"
private const val PAYMENT_AGREEMENT_URL = "https://www.vendor.example/agreements/payment-service-agreement.html"

@Composable
fun WindowsDesktopShell(
    window: Window,
    controller: WindowsDesktopUiController = remember { WindowsDesktopUiController() },
    analytics: WindowsAnalytics = remember { createWindowsSlsAnalytics() },
    mobileDownloadUrl: String? = windowsMobileDownloadUrl(WindowsBuildEnvironment.channel),
    onRequestExit: () -> Unit = {},
) {
    var uiState by remember { mutableStateOf(WindowsDesktopUiState()) }
    var authJob by remember { mutableStateOf<Job?>(null) }
    var startInFlight by remember { mutableStateOf(false) }
    var windowBrowserVisible by remember { mutableStateOf(false) }
    var windowBrowserLoading by remember { mutableStateOf(false) }
    var showMembershipPayment by remember { mutableStateOf(false) }
    var showAboutUs by remember { mutableStateOf(false) }
    var showProductPrinciple by remember { mutableStateOf(false) }
    var updateRelease by remember { mutableStateOf<WindowsUpdateRelease?>(null) }
    var updateStatus by remember { mutableStateOf<String?>(null) }
    var updateBusy by remember { mutableStateOf(false) }
    var updateRequired by remember { mutableStateOf(false) }
    var showUpdatePrompt by remember { mutableStateOf(false) }
    var updateProgressPercent by remember { mutableStateOf<Int?>(null) }
    var updateFailureMessage by remember { mutableStateOf<String?>(null) }
    // If the coordinator cannot be created, it stays null. The automatic check, manual check and
    // install then all return early.
    val updateCoordinator = remember { runCatching { WindowsUpdateCoordinator.createDefault() }.getOrNull() }
    val scope = rememberCoroutineScope()

    fun refreshAccount(
        reason: WindowsMembershipRefreshReason,
        force: Boolean = false,
    ) {
        scope.launch {
            uiState = controller.refreshAccount(uiState, reason, force)
        }
    }

    fun handleUpdateAction() {
        val coordinator = updateCoordinator ?: return
        // Update check and install share updateBusy, so neither can start while the other is
        // running.
        if (updateBusy) return
        updateBusy = true
        updateFailureMessage = null
        scope.launch {
            try {
                val release = coordinator.checkForUpdate()
                updateRelease = release
                // A null release counts as neither required nor available.
                updateRequired = release?.required == true
                updateStatus = release?.summary
                showUpdatePrompt = release?.updateAvailable == true
            } catch (error: Exception) {
                updateStatus = error.message
            } finally {
                updateBusy = false
            }
        }
    }

    fun installSelectedUpdate() {
        val coordinator = updateCoordinator ?: return
        if (updateBusy) return
        val release = updateRelease ?: return
        updateBusy = true
        updateFailureMessage = null
        updateStatus = null
        // Progress starts at 0 so the dialog shows progress before the first callback arrives.
        updateProgressPercent = 0
        scope.launch {
            try {
                coordinator.downloadAndInstall(release) { percent -> updateProgressPercent = percent }
                // Exit is requested only after download and install return. A thrown error skips
                // it, and the prompt stays open showing the failure message.
                onRequestExit()
                showUpdatePrompt = false
            } catch (error: Exception) {
                updateFailureMessage = error.message
            } finally {
                updateBusy = false
            }
        }
    }

    fun closeWindowBrowser() {
        windowBrowserVisible = false
        window.toFront()
    }

    fun refreshWindowBrowser() {
        // The loading flag blocks overlapping refreshes and is reset in finally, even when the
        // refresh throws.
        if (windowBrowserLoading) return
        windowBrowserLoading = true
        scope.launch {
            try {
                uiState = controller.refreshCaptureWindows(uiState)
            } finally {
                windowBrowserLoading = false
            }
        }
    }

    fun openWindowBrowser() {
        // The main window is brought forward before the picker opens, and again when it closes.
        window.toFront()
        windowBrowserVisible = true
        refreshWindowBrowser()
    }

    fun sendCode() {
        // Only the latest send or submit may write uiState, so any earlier auth request is
        // cancelled first.
        authJob?.cancel()
        authJob = scope.launch {
            uiState = controller.sendLoginCode(uiState, analytics)
        }
    }

    fun submitLogin() {
        authJob?.cancel()
        authJob = scope.launch {
            uiState = controller.submitLogin(uiState, analytics)
        }
    }

    fun submitPromotionCode() {
        scope.launch {
            uiState = controller.submitPromotionCode(uiState)
        }
    }

    LaunchedEffect(updateCoordinator) {
        if (updateCoordinator == null) return@LaunchedEffect
        // Waits 3 seconds after startup before the automatic update check.
        delay(3_000L)
        handleUpdateAction()
    }

    LaunchedEffect(controller) {
        controller.sessionAnomalies.collect { anomaly ->
            authJob?.cancel()
            authJob = null
            uiState = uiState.copy(pendingSessionAnomaly = controller.presentSessionAnomaly(anomaly))
        }
    }

    LaunchedEffect(controller) {
        val loginState = controller.loadInitialState()
        uiState = loginState
        uiState = controller.refreshSelectedCaptureWindowPreview(uiState)
        // Startup sync is computed from the loaded login state, then applied to the current
        // uiState, which already holds the refreshed preview.
        val startupSyncState = controller.syncOnStartup(loginState)
        uiState = controller.applyStartupSync(uiState, startupSyncState)
        // Promotion state is loaded only for a logged-in profile.
        if (!uiState.profileState.isLoggedIn) {
            return@LaunchedEffect
        }
        uiState = controller.refreshPromotion(uiState)
    }

    LaunchedEffect(
        uiState.syncState,
        uiState.profileState.userId,
        uiState.aiRecordState.selectedGamePlatform,
        uiState.aiRecordState.effectiveGameMode,
        uiState.aiRecordState.selectedPlayerCount,
        uiState.aiRecordState.selectedDeckCount,
    ) {
        // Preloading needs a completed sync, a logged-in profile and a chosen platform.
        if (uiState.syncState != WindowsStartupSyncState.SYNCED ||
            !uiState.profileState.isLoggedIn ||
            uiState.aiRecordState.selectedGamePlatform.isBlank()
        ) {
            return@LaunchedEffect
        }
        // Any change to the keyed fields within 300 ms restarts this effect and cancels the delay,
        // so only the last selection is preloaded.
        delay(STRATEGY_PRELOAD_DEBOUNCE_MS)
        controller.preloadRecognitionStrategy(uiState)
    }

    LaunchedEffect(uiState.profileState.isLoggedIn, uiState.profileState.userId) {
        val userId = uiState.profileState.userId
        // Blank or missing user ids clear the analytics account, even while logged in.
        if (uiState.profileState.isLoggedIn && !userId.isNullOrBlank()) {
            analytics.setAccount(userId)
        } else {
            analytics.clearAccount()
        }
    }

    // Login changes rerun this too, so plans reload on the membership route after logging in or
    // out.
    LaunchedEffect(uiState.selectedRoute, uiState.profileState.isLoggedIn) {
        if (uiState.selectedRoute == WindowsNavigationRoute.MEMBERSHIP) {
            // The loading flag is set before the load so the route shows loading while plans are
            // fetched.
            uiState = uiState.copy(
                membershipPaymentState = uiState.membershipPaymentState.copy(isLoadingPlans = true),
            )
            uiState = controller.loadMembershipPlans(uiState)
        }
    }

    LaunchedEffect(showMembershipPayment, uiState.membershipPaymentState.outTradeNo) {
        if (!showMembershipPayment) return@LaunchedEffect
        // Poll the current order; stop once polling is no longer needed or another order replaced it.
        while (showMembershipPayment && controller.shouldPollMembershipPayment(uiState.membershipPaymentState)) {
            // A missing order number ends polling, since there is nothing left to refresh.
            val expectedOutTradeNo = uiState.membershipPaymentState.outTradeNo ?: break
            // Polls every 2 seconds. Closing the payment view or changing the order number cancels
            // this effect during the delay.
            delay(2_000L)
            val refreshed = controller.refreshMembershipPayment(uiState)
            // The refresh result belongs to the order captured before the delay. If another order
            // replaced it meanwhile, the result is dropped so it cannot overwrite the newer
            // order's state.
            if (uiState.membershipPaymentState.outTradeNo != expectedOutTradeNo) break
            uiState = refreshed
        }
        // This also runs when the loop ended because the payment view closed, so a succeeded order
        // still triggers an account refresh.
        if (uiState.membershipPaymentState.fulfillmentStatus.equals("succeeded", ignoreCase = true)) {
            refreshAccount(WindowsMembershipRefreshReason.FOREGROUND)
        }
    }

    LaunchedEffect(uiState.recordingState) {
        // The loop condition rereads recordingState, so polling every 500 ms stops once recording
        // leaves RUNNING.
        while (uiState.recordingState == WindowsRecordingState.RUNNING) {
            delay(500L)
            uiState = controller.refreshLiveRecognitionSnapshot(uiState)
        }
    }

    WindowsDesktopLifecycleEffects(
        window = window,
        onForeground = { refreshAccount(WindowsMembershipRefreshReason.FOREGROUND) },
        onNetworkRecovery = { refreshAccount(WindowsMembershipRefreshReason.NETWORK_RECOVERY) },
    )

    // The resend countdown runs only while the login dialog is open with a resend time. A new time
    // restarts it.
    if (uiState.dialog == WindowsDesktopDialog.LOGIN && uiState.authState.resendAvailableAtMs != null) {
        LaunchedEffect(uiState.authState.resendAvailableAtMs) {
            while (uiState.authState.resendSeconds > 0) {
                delay(1_000L)
                // Each tick passes the current wall-clock time rather than counting iterations.
                uiState = controller.tickAuth(uiState, System.currentTimeMillis())
            }
        }
    }

    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(WindowsPokerColors.dark0)
            .padding(16.dp),
    ) {
        WindowsNavRail(
            currentRoute = uiState.selectedRoute,
            authState = uiState.profileState,
            onRouteSelected = { route ->
                showAboutUs = false
                showProductPrinciple = false
                uiState = controller.selectTopLevelRoute(uiState, route, analytics = analytics)
            },
        )
        Spacer(Modifier.width(10.dp))
        ContentSurface(
            uiState,
            mobileDownloadUrl,
            { transform -> uiState = controller.updateAiRecordState(uiState, transform) },
            controller::fuzzySearchSuggestions,
            ::openWindowBrowser,
            {
                scope.launch {
                    // A required update blocks recording and shows the update prompt instead.
                    if (updateRequired) {
                        showUpdatePrompt = true
                        return@launch
                    }
                    // Without a selected capture window, the picker opens instead of recording.
                    if (uiState.selectedCaptureWindowId == null) {
                        openWindowBrowser()
                        return@launch
                    }
                    // startInFlight drops repeated start requests until the running one returns or
                    // throws.
                    if (startInFlight) return@launch
                    startInFlight = true
                    try {
                        uiState = controller.startRecording(uiState, analytics)
                    } finally {
                        startInFlight = false
                    }
                }
            },
            {
                scope.launch { uiState = controller.stopRecording(uiState, analytics) }
            },
            { platform -> uiState = controller.selectGamePlatform(uiState, platform) },
            {
                scope.launch {
                    uiState = controller.loadMembershipPlans(uiState)
                    // Plans are loaded before the payment view is shown.
                    showMembershipPayment = true
                }
            },
            showMembershipPayment,
            { showMembershipPayment = false },
            { kind -> uiState = controller.handleMembershipTopEntry(uiState, kind, analytics) },
            { uiState = controller.openLoginDialog(uiState) },
            {
                // The analytics account is cleared at once, before the logout call finishes.
                analytics.clearAccount()
                scope.launch { uiState = controller.logout(uiState) }
            },
            {
                scope.launch { uiState = controller.refreshProfile(uiState) }
            },
            { analytics.track("Profile_CopyID") },
            { uiState = controller.openCustomerService(uiState) },
            showAboutUs,
            showProductPrinciple,
            updateRelease,
            updateStatus,
            updateBusy,
            ::handleUpdateAction,
            { showAboutUs = true },
            { showAboutUs = false },
            { showProductPrinciple = true },
            { showProductPrinciple = false },
            {
                showAboutUs = false
                showProductPrinciple = false
                uiState = uiState.copy(selectedRoute = WindowsNavigationRoute.HELP_CENTER)
            },
            { uiState = uiState.copy(selectedRoute = WindowsNavigationRoute.PROFILE) },
        )
    }

    if (windowBrowserVisible) {
        WindowsCaptureWindowBrowser(
            uiState.captureWindows,
            uiState.selectedCaptureWindowId,
            windowBrowserLoading,
            uiState.captureWindowMessage,
            { windowId ->
                scope.launch { uiState = controller.selectCaptureWindow(uiState, windowId) }
                // The picker closes right away without waiting for the selection to be applied.
                closeWindowBrowser()
            },
            ::refreshWindowBrowser,
            ::closeWindowBrowser,
        )
    }

    // A FAILED overlay is shown only if recording had started. A failure before start has no start
    // time and shows no overlay.
    if (uiState.recordingState == WindowsRecordingState.RUNNING ||
        uiState.recordingState == WindowsRecordingState.FAILED && uiState.recordingStartedAtMs != null
    ) {
        val aiRecordState = uiState.aiRecordState
        WindowsPokerOverlayWindow(
            WindowsPokerOverlayPresentationBuilder.build(
                uiState.recordingState,
                uiState.lastDisplaySummary,
                aiRecordState.selectedPlayerCount,
                aiRecordState.selectedDeckCount,
                aiRecordState.selectedPlayMode,
                aiRecordState.selectedGamePlatform,
                aiRecordState.effectiveGameMode,
                aiRecordState.currentCardCounts,
            ),
            WindowsPokerOverlayPresentationBuilder.preview(
                aiRecordState.selectedPlayerCount,
                aiRecordState.selectedDeckCount,
                aiRecordState.selectedPlayMode,
                aiRecordState.currentCardCounts,
                aiRecordState.selectedGamePlatform,
                aiRecordState.effectiveGameMode,
            ),
            aiRecordState.pokerOverlayProfileKey,
            aiRecordState.pokerOverlayPreferences,
            !aiRecordState.pokerOverlayProfiles.containsKey(aiRecordState.pokerOverlayProfileKey),
            { preferences -> uiState = controller.updatePokerOverlayPreferences(uiState, preferences) },
            uiState.selectedCaptureWindowId,
            { uiState.selectedCaptureWindowId?.let { controller.loadCaptureOffsetPreview(it) } },
            { uiState = controller.closePokerOverlay(uiState, analytics) },
        )
    }

    when (uiState.dialog) {
        null -> Unit
        WindowsDesktopDialog.LOGIN -> {
            WindowsLoginDialog(
                uiState.authState,
                { phone -> uiState = controller.updatePhone(uiState, phone) },
                { accepted -> uiState = controller.updateAgreementAccepted(uiState, accepted) },
                { code ->
                    uiState = controller.updateLoginCode(uiState, code)
                    // Auto-submit is decided on the state that already holds the new code.
                    if (controller.shouldAutoSubmitLogin(uiState)) submitLogin()
                },
                ::sendCode,
                ::submitLogin,
                { uiState = controller.closeLoginDialog(uiState) },
                { uiState = controller.toggleLoginMode(uiState) },
                { openWebPage(USER_AGREEMENT_URL) },
                { openWebPage(PRIVACY_POLICY_URL) },
            )
        }
        WindowsDesktopDialog.DEVICE_MISMATCH -> {
            WindowsDeviceMismatchDialog({ uiState = controller.acknowledgeDeviceMismatch(uiState) })
        }
        WindowsDesktopDialog.CUSTOMER_SERVICE -> {
            // Without a QR image URL, nothing is drawn even though the dialog is set.
            uiState.customerServiceQrUrl?.let { imageUrl ->
                WindowsCustomerServiceDialog(imageUrl, { uiState = controller.dismissDialog(uiState) })
            }
        }
        else -> {
            // Null and the three dialogs above are handled earlier, so every other dialog value
            // reaches the membership gate.
            WindowsMembershipGateDialog(
                uiState.dialog!!,
                { uiState = controller.dismissDialog(uiState) },
                { refreshAccount(WindowsMembershipRefreshReason.FOREGROUND, true) },
                { uiState = controller.openMembershipRoute(uiState) },
            )
        }
    }

    val promptedRelease = updateRelease
    // The prompt needs both the flag and a checked release.
    if (showUpdatePrompt && promptedRelease != null) {
        WindowsUpdateDialog(
            promptedRelease,
            updateRequired,
            updateBusy,
            updateProgressPercent,
            updateFailureMessage,
            ::installSelectedUpdate,
            { showUpdatePrompt = false },
        )
    }

    // Promotion dialogs appear only when no main dialog is open. At most one shows, in the order
    // input, bound, notice.
    if (uiState.dialog == null && uiState.promotionState.showInputDialog) {
        WindowsPromotionInputDialog(
            uiState.promotionState,
            { code -> uiState = controller.updatePromotionCodeInput(uiState, code) },
            ::submitPromotionCode,
            { uiState = controller.dismissPromotionInput(uiState) },
        )
    } else if (uiState.dialog == null && uiState.promotionState.showBoundDialog) {
        WindowsPromotionBoundDialog(
            uiState.promotionState.promotionCode ?: "",
            { uiState = controller.dismissPromotionBound(uiState) },
        )
    } else if (uiState.dialog == null && uiState.promotionState.noticeMessage != null) {
        WindowsPromotionNoticeDialog(
            uiState.promotionState.noticeMessage ?: "",
            { uiState = controller.dismissPromotionNotice(uiState) },
        )
    }
}
