/*
 * Runs the main desktop window of a Compose app that counts cards during a recording session. All
 * screen data lives in one immutable WindowsDesktopUiState kept in a MutableState. Update,
 * window-picker and sub-page flags live in their own holders. The shell composable starts the
 * effects that load, sync, poll and tick that state. It then draws the nav rail, the content
 * panel, the capture-window picker, the overlay window and the dialogs. Every user action goes to
 * a private top-level handler that receives the holders. The handler swaps in the result of a
 * controller call, or launches a coroutine in the shell's scope that writes back to the holder's
 * current value once the call returns. The two update handlers share one busy flag, so only one
 * update check or install runs at a time.
 */
package com.velvitix.windows.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvitix.windows.app.account.WindowsAccountFlowState
import com.velvitix.windows.app.analytics.WindowsAnalytics
import com.velvitix.windows.app.analytics.createWindowsSlsAnalytics
import com.velvitix.windows.app.customer.WindowsDesktopBrowserPort
import com.velvitix.windows.app.membership.WindowsMembershipRefreshReason
import com.velvitix.windows.app.membership.WindowsMembershipState
import com.velvitix.windows.app.membership.WindowsMembershipTier
import com.velvitix.windows.app.settings.WindowsBuildEnvironment
import com.velvitix.windows.app.ui.components.WindowsCustomerServiceDialog
import com.velvitix.windows.app.ui.components.WindowsDeviceMismatchDialog
import com.velvitix.windows.app.ui.components.WindowsLoginDialog
import com.velvitix.windows.app.ui.components.WindowsMembershipGateDialog
import com.velvitix.windows.app.ui.components.WindowsMembershipTopEntry
import com.velvitix.windows.app.ui.components.WindowsMembershipTopEntryKind
import com.velvitix.windows.app.ui.components.WindowsNavRail
import com.velvitix.windows.app.ui.components.WindowsPromotionBoundDialog
import com.velvitix.windows.app.ui.components.WindowsPromotionInputDialog
import com.velvitix.windows.app.ui.components.WindowsPromotionNoticeDialog
import com.velvitix.windows.app.ui.components.WindowsUpdateDialog
import com.velvitix.windows.app.ui.components.membershipTopEntryAnalyticsSource
import com.velvitix.windows.app.ui.components.windowsUpdateFailureMessage
import com.velvitix.windows.app.ui.controller.WindowsDesktopUiController
import com.velvitix.windows.app.ui.overlay.WindowsPokerOverlayPresentationBuilder
import com.velvitix.windows.app.ui.overlay.WindowsPokerOverlayWindow
import com.velvitix.windows.app.ui.picker.WindowsCaptureWindowBrowser
import com.velvitix.windows.app.ui.screens.WindowsAboutUsScreen
import com.velvitix.windows.app.ui.screens.WindowsAiRecordScreen
import com.velvitix.windows.app.ui.screens.WindowsHelpCenterScreen
import com.velvitix.windows.app.ui.screens.WindowsMembershipScreen
import com.velvitix.windows.app.ui.screens.WindowsProductPrincipleScreen
import com.velvitix.windows.app.ui.screens.WindowsProfileScreen
import com.velvitix.windows.app.ui.settings.WindowsPokerOverlayPreferences
import com.velvitix.windows.app.ui.state.WindowsAiRecordUiState
import com.velvitix.windows.app.ui.state.WindowsDesktopDialog
import com.velvitix.windows.app.ui.state.WindowsDesktopUiState
import com.velvitix.windows.app.ui.state.WindowsNavigationRoute
import com.velvitix.windows.app.ui.state.WindowsRecordingState
import com.velvitix.windows.app.ui.state.WindowsStartupSyncState
import com.velvitix.windows.app.ui.state.startFailureClipboardText
import com.velvitix.windows.app.ui.theme.WindowsJinBuTiFontFamily
import com.velvitix.windows.app.ui.theme.WindowsPokerColors
import com.velvitix.windows.app.update.WindowsUpdateCheckResult
import com.velvitix.windows.app.update.WindowsUpdateCoordinator
import com.velvitix.windows.app.update.WindowsUpdateInstallResult
import com.velvitix.windows.app.update.WindowsUpdateRelease
import java.awt.Window
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The preload effect sleeps this long before it calls the controller. Each key change restarts the
 * effect and cancels a sleep still pending, so only the last selection in a quick burst of changes
 * triggers a preload.
 */
private const val STRATEGY_PRELOAD_DEBOUNCE_MS = 300L
/**
 * Opened through openWebPage from both the login dialog and the About screen. If the browser fails
 * to open, nothing is reported.
 */
private const val USER_AGREEMENT_URL = "https://www.vendor.example/agreements/user-agreement.html"
private const val PRIVACY_POLICY_URL = "https://www.vendor.example/agreements/privacy-policy.html"
/**
 * Opened from the membership screen and from the About screen.
 */
private const val PAYMENT_AGREEMENT_URL = "https://www.vendor.example/agreements/payment-service-agreement.html"

/**
 * The controller and the analytics default to instances remembered for as long as this composition
 * lives. Pass them in to share or replace them. onRequestExit is called only after an update
 * install reports ExitRequired.
 */
@Composable
fun WindowsDesktopShell(
    window: Window,
    controller: WindowsDesktopUiController = remember { WindowsDesktopUiController() },
    analytics: WindowsAnalytics = remember { createWindowsSlsAnalytics() },
    mobileDownloadUrl: String = windowsMobileDownloadUrl(WindowsBuildEnvironment.channel),
    onRequestExit: () -> Unit = {},
) {
    // The handlers below take these holders; the delegated vars read and write the same state.
    val uiStateHolder = remember { mutableStateOf(WindowsDesktopUiState()) }
    // Each write replaces the whole snapshot. Handlers and coroutines read uiStateHolder.value
    // when they run, so a result that arrives late is merged into whatever state is current by
    // then.
    var uiState by uiStateHolder
    // Holds the one send-code or login job in flight. sendCode and submitLogin both return early
    // while this job is active, and each clears it in a finally block. The session anomaly
    // collector receives the same holder.
    val authJob = remember { mutableStateOf<Job?>(null) }
    // Set to true the moment a start is requested. While it is true, another press of Start is
    // ignored.
    val startInFlight = remember { mutableStateOf(false) }
    // Shows the picker while true. openWindowBrowser and closeWindowBrowser always change this
    // flag and the main window's enabled state together.
    val windowBrowserVisibleHolder = remember { mutableStateOf(false) }
    val windowBrowserVisible by windowBrowserVisibleHolder
    // Serves both as refreshWindowBrowser's guard against re-entry and as the spinner flag passed
    // to the picker.
    val windowBrowserLoadingHolder = remember { mutableStateOf(false) }
    val windowBrowserLoading by windowBrowserLoadingHolder
    // Controls the payment selection dialog. It is also a key of the polling effect, whose loop
    // ends once the flag turns false.
    val showMembershipPaymentHolder = remember { mutableStateOf(false) }
    var showMembershipPayment by showMembershipPaymentHolder
    // About is a sub-page of PROFILE. onRouteSelected and onOpenProfileHelpCenter both reset this
    // flag and the product principle flag.
    val showAboutUsHolder = remember { mutableStateOf(false) }
    var showAboutUs by showAboutUsHolder
    // Takes precedence over showAboutUs, both in the header title and in the PROFILE content.
    val showProductPrincipleHolder = remember { mutableStateOf(false) }
    var showProductPrinciple by showProductPrincipleHolder
    // The release found by the last successful check. Once set, handleUpdateAction only reopens
    // the prompt. installSelectedUpdate does nothing while it is null.
    val updateReleaseHolder = remember { mutableStateOf<WindowsUpdateRelease?>(null) }
    val updateRelease by updateReleaseHolder
    // The update text shown on the About screen. Both the check path and the install path write
    // it.
    val updateStatusHolder = remember { mutableStateOf<String?>(null) }
    val updateStatus by updateStatusHolder
    // The guard shared by check and install. Either one returns at once while the flag is true.
    val updateBusyHolder = remember { mutableStateOf(false) }
    val updateBusy by updateBusyHolder
    // Copied from the Available check result. While true, onCaptureOrBrowse opens the update
    // prompt instead of starting a recording.
    val updateRequiredHolder = remember { mutableStateOf(false) }
    val updateRequired by updateRequiredHolder
    val showUpdatePromptHolder = remember { mutableStateOf(false) }
    var showUpdatePrompt by showUpdatePromptHolder
    // Null when no install is running. It is reset to 0 when an install begins and to null again
    // after a failure.
    val updateProgressPercentHolder = remember { mutableStateOf<Int?>(null) }
    val updateProgressPercent by updateProgressPercentHolder
    // Shown inside the update dialog. It is cleared when each check or install begins.
    val updateFailureMessageHolder = remember { mutableStateOf<String?>(null) }
    val updateFailureMessage by updateFailureMessageHolder
    // If the coordinator cannot be created, it stays null. The automatic check, manual check and
    // install then only report that updating is unavailable.
    val updateCoordinator = remember { runCatching { WindowsUpdateCoordinator.createDefault() }.getOrNull() }
    // Every handler launches its work in this scope, so that work is cancelled when the shell
    // leaves the composition.
    val scope = rememberCoroutineScope()

    // Shared by the delayed automatic check and by the About screen's update button. Both
    // therefore go through the same busy, reuse and no-coordinator guards.
    fun runUpdateCheck() {
        handleUpdateAction(
            updateCoordinator = updateCoordinator,
            scope = scope,
            updateBusy = updateBusyHolder,
            updateRelease = updateReleaseHolder,
            showUpdatePrompt = showUpdatePromptHolder,
            updateStatus = updateStatusHolder,
            updateFailureMessage = updateFailureMessageHolder,
            updateRequired = updateRequiredHolder,
        )
    }

    // Keyed on the coordinator, so the automatic check runs once per coordinator. If the shell
    // leaves the composition during the 3-second wait, the check is cancelled.
    LaunchedEffect(updateCoordinator) {
        if (updateCoordinator == null) return@LaunchedEffect
        delay(3_000L)
        runUpdateCheck()
    }

    // Collects anomalies for as long as this controller is the key. The collector receives the
    // auth job holder and the state holder, so it can act on both.
    LaunchedEffect(controller) {
        controller.sessionAnomalies.collect(SessionAnomalyCollector(controller, authJob, uiStateHolder))
    }

    // The startup steps run in order. The first load replaces the state. The capture preview
    // refresh writes into the holder. The sync call gets the first loaded state, but its result is
    // merged into the state that is current by then. The promotion is refreshed only if the user
    // is still logged in after the sync.
    LaunchedEffect(controller) {
        val loginState = controller.loadInitialState()
        uiState = loginState
        RefreshCapturePreviewAction(controller, uiStateHolder).refresh()
        val startupSyncState = controller.syncOnStartup(loginState)
        uiState = controller.applyStartupSync(uiState, startupSyncState)
        if (!uiState.profileState.isLoggedIn) {
            return@LaunchedEffect
        }
        uiState = controller.refreshPromotion(uiState)
    }

    // Restarts only when one of these six values changes. Other edits to the AI record state
    // neither restart a pending preload nor start a new one.
    LaunchedEffect(
        uiState.syncState,
        uiState.profileState.userId,
        uiState.aiRecordState.selectedGamePlatform,
        uiState.aiRecordState.effectiveGameMode,
        uiState.aiRecordState.selectedPlayerCount,
        uiState.aiRecordState.selectedDeckCount,
    ) {
        // A preload needs a finished startup sync, a logged-in user and a platform that is not
        // blank. With a blank platform, such as "" or "  ", the effect returns without waiting or
        // preloading.
        if (uiState.syncState != WindowsStartupSyncState.SYNCED ||
            !uiState.profileState.isLoggedIn ||
            uiState.aiRecordState.selectedGamePlatform.isBlank()
        ) {
            return@LaunchedEffect
        }
        delay(STRATEGY_PRELOAD_DEBOUNCE_MS)
        controller.preloadRecognitionStrategy(uiState)
    }

    // Keeps the analytics account in step with login. Logged in with user id "u1", it calls
    // setAccount("u1"). Logged out, or logged in with a null or blank id, it calls clearAccount.
    LaunchedEffect(uiState.profileState.isLoggedIn, uiState.profileState.userId) {
        val userId = uiState.profileState.userId
        if (uiState.profileState.isLoggedIn && !userId.isNullOrBlank()) {
            analytics.setAccount(userId)
        } else {
            analytics.clearAccount()
        }
    }

    // Plans load when the MEMBERSHIP route is entered, and again whenever the login state changes
    // while that route stays selected.
    LaunchedEffect(uiState.selectedRoute, uiState.profileState.isLoggedIn) {
        if (uiState.selectedRoute == WindowsNavigationRoute.MEMBERSHIP) {
            // isLoading is set before the request, so onPlanSelected ignores clicks until
            // loadMembershipPlans returns.
            uiState = uiState.copy(
                membershipPaymentState = uiState.membershipPaymentState.copy(isLoading = true),
            )
            uiState = controller.loadMembershipPlans(uiState)
        }
    }

    // Restarts when the dialog opens or closes, or when a new order number appears. Either restart
    // cancels the loop of the previous run.
    LaunchedEffect(showMembershipPayment, uiState.membershipPaymentState.outTradeNo) {
        if (!showMembershipPayment) return@LaunchedEffect
        // Poll the current order; stop once polling is no longer needed or another order replaced it.
        while (showMembershipPayment && controller.shouldPollMembershipPayment(uiState.membershipPaymentState)) {
            // Without an order number there is nothing to poll, so the loop ends.
            val expectedOutTradeNo = uiState.membershipPaymentState.outTradeNo ?: break
            delay(2_000L)
            val refreshed = controller.refreshMembershipPayment(uiState)
            // The order number is checked again after the 2-second wait and the request, because a
            // new order may have replaced this one in the meantime. A stale result is dropped.
            if (uiState.membershipPaymentState.outTradeNo != expectedOutTradeNo) break
            uiState = refreshed
        }
        // This check runs even when the loop never ran. Reopening the dialog for an order that
        // already succeeded therefore refreshes the account again.
        if (uiState.membershipPaymentState.fulfillmentStatus.equals("succeeded", ignoreCase = true)) {
            refreshAccount(scope, controller, uiStateHolder, WindowsMembershipRefreshReason.FOREGROUND)
        }
    }

    // Polls every 500 ms while recording runs. A change of recordingState restarts this effect, so
    // the loop sees the new state and stops as soon as the state is no longer RUNNING.
    LaunchedEffect(uiState.recordingState) {
        while (uiState.recordingState == WindowsRecordingState.RUNNING) {
            delay(500L)
            uiState = controller.refreshLiveRecognitionSnapshot(uiState)
        }
    }

    // Foreground and network recovery both refresh the account in the background, each with its
    // own refresh reason.
    WindowsDesktopLifecycleEffects(
        window = window,
        onForeground = { refreshAccount(scope, controller, uiStateHolder, WindowsMembershipRefreshReason.FOREGROUND) },
        onNetworkRecovered = {
            refreshAccount(scope, controller, uiStateHolder, WindowsMembershipRefreshReason.NETWORK_RECOVERY)
        },
    )

    // The countdown effect exists only while the login dialog is open and a resend time is set. It
    // is keyed on that time, so a new send restarts the countdown.
    if (uiState.dialog == WindowsDesktopDialog.LOGIN && uiState.authState.resendAvailableAtMs != null) {
        LaunchedEffect(uiState.authState.resendAvailableAtMs) {
            // The controller is handed the wall-clock time once per second, until it reports zero
            // seconds left.
            while (uiState.authState.resendSeconds > 0) {
                delay(1_000L)
                uiState = controller.tickAuth(uiState, System.currentTimeMillis())
            }
        }
    }

    // The nav rail sits on the left and the content panel fills the rest, with a 10 dp gap between
    // them.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(WindowsPokerColors.dark0)
            .padding(16.dp),
    ) {
        WindowsNavRail(
            selectedRoute = uiState.selectedRoute,
            profileState = uiState.profileState,
            onRouteSelected = { route ->
                onRouteSelected(controller, analytics, showAboutUsHolder, showProductPrincipleHolder, uiStateHolder, route)
            },
        )
        Spacer(Modifier.width(10.dp))
        // ContentSurface receives only values and callbacks. Every change of state goes back
        // through the handlers below.
        ContentSurface(
            uiState = uiState,
            mobileDownloadUrl = mobileDownloadUrl,
            onUpdateAiState = { transform -> onConfigurationUpdate(controller, uiStateHolder, transform) },
            onSearchSuggestions = controller::fuzzySearchSuggestions,
            onBrowseCaptureWindows = {
                openWindowBrowser(window, windowBrowserVisibleHolder, scope, windowBrowserLoadingHolder, controller, uiStateHolder)
            },
            onStartRecording = {
                // A required update blocks recording and shows the update prompt instead. Without
                // a selected capture window, the picker opens instead of recording.
                onCaptureOrBrowse(
                    scope,
                    updateRequiredHolder,
                    showUpdatePromptHolder,
                    uiStateHolder,
                    window,
                    windowBrowserVisibleHolder,
                    windowBrowserLoadingHolder,
                    controller,
                    startInFlight,
                    analytics,
                )
            },
            onStopRecording = {
                scope.launch { stopRecordingTracked(analytics, controller, uiStateHolder) }
            },
            onSelectMembershipPlan = { planCode -> onPlanSelected(controller, uiStateHolder, planCode) },
            onCreateMembershipPayment = {
                onMembershipPaymentClick(controller, scope, uiStateHolder, showMembershipPaymentHolder)
            },
            showMembershipPayment = showMembershipPayment,
            onDismissMembershipPayment = {
                showMembershipPayment = false
                // The order's hint belongs to the dialog, so the page doesn't keep it as an error.
                uiState = uiState.copy(membershipPaymentState = uiState.membershipPaymentState.copy(message = null))
            },
            onTopMembershipClick = { kind -> onTopMembershipClick(analytics, controller, uiStateHolder, kind) },
            onLogin = { onLoginClick(controller, uiStateHolder) },
            onLogout = {
                analytics.clearAccount()
                onLogoutConfirmed(analytics, controller, scope, uiStateHolder)
            },
            onContactService = {
                scope.launch { contactServiceAndUpdate(controller, uiStateHolder) }
            },
            onCopyId = { analytics.track("Profile_CopyID") },
            onPromotion = { onPromotionClick(controller, uiStateHolder) },
            showAboutUs = showAboutUs,
            showProductPrinciple = showProductPrinciple,
            updateRelease = updateRelease,
            updateStatus = updateStatus,
            updateBusy = updateBusy,
            onUpdateAction = ::runUpdateCheck,
            onOpenAboutUs = { showAboutUs = true },
            onCloseAboutUs = { showAboutUs = false },
            onOpenProductPrinciple = { showProductPrinciple = true },
            onCloseProductPrinciple = { showProductPrinciple = false },
            onOpenProfileHelpCenter = {
                showAboutUs = false
                showProductPrinciple = false
                uiState = uiState.copy(selectedRoute = WindowsNavigationRoute.HELP_CENTER)
            },
            onCloseProfileHelpCenter = { uiState = uiState.copy(selectedRoute = WindowsNavigationRoute.PROFILE) },
        )
    }

    // The picker's arguments are positional: windows, selected id, loading flag, message, then the
    // select, refresh and close callbacks.
    if (windowBrowserVisible) {
        WindowsCaptureWindowBrowser(
            uiState.captureWindows,
            uiState.selectedCaptureWindowId,
            windowBrowserLoading,
            uiState.captureWindowMessage,
            { windowId ->
                // The picker closes right away without waiting for the window list to be reloaded.
                onCaptureWindowSelected(controller, scope, uiStateHolder, window, windowBrowserVisibleHolder, windowId)
            },
            { refreshWindowBrowser(scope, windowBrowserLoadingHolder, controller, uiStateHolder) },
            { closeWindowBrowser(window, windowBrowserVisibleHolder) },
        )
    }

    // The && binds tighter than the ||. The overlay shows while recording runs, or after a failure
    // that happened once recording had started. A failed start with no start time shows no
    // overlay.
    if (uiState.recordingState == WindowsRecordingState.RUNNING ||
        uiState.recordingState == WindowsRecordingState.FAILED && uiState.recordingStartedAtMs != null
    ) {
        // presentation is built from the live display summary. previewPresentation is built from
        // the configuration alone.
        val aiRecordState = uiState.aiRecordState
        // isDefaultProfile is true when no saved profile exists for the current key.
        // loadCapturePreview gives null when no window is selected. Closing the overlay stops
        // recording the same way the Stop button does.
        WindowsPokerOverlayWindow(
            presentation = WindowsPokerOverlayPresentationBuilder.build(
                uiState.recordingState,
                uiState.lastDisplaySummary,
                aiRecordState.selectedPlayerCount,
                aiRecordState.selectedDeckCount,
                aiRecordState.selectedPlayMode,
                aiRecordState.selectedGamePlatform,
                aiRecordState.effectiveGameMode,
                aiRecordState.currentCardCounts,
            ),
            previewPresentation = WindowsPokerOverlayPresentationBuilder.preview(
                aiRecordState.selectedPlayerCount,
                aiRecordState.selectedDeckCount,
                aiRecordState.selectedPlayMode,
                aiRecordState.currentCardCounts,
                aiRecordState.selectedGamePlatform,
                aiRecordState.effectiveGameMode,
            ),
            profileKey = aiRecordState.pokerOverlayProfileKey,
            preferences = aiRecordState.pokerOverlayPreferences,
            isDefaultProfile = !aiRecordState.pokerOverlayProfiles.containsKey(aiRecordState.pokerOverlayProfileKey),
            onPreferencesChange = { preferences -> onPokerOverlayPreferencesChanged(controller, uiStateHolder, preferences) },
            selectedCaptureWindowId = uiState.selectedCaptureWindowId,
            loadCapturePreview = { uiState.selectedCaptureWindowId?.let { controller.loadCaptureOffsetPreview(it) } },
            onReset = { onManualReset(analytics, controller, uiStateHolder) },
            onClose = { scope.launch { stopRecordingTracked(analytics, controller, uiStateHolder) } },
        )
    }

    // Null shows nothing. LOGIN, DEVICE_MISMATCH and CUSTOMER_SERVICE_QR each have their own
    // dialog. Every other value is drawn as a membership gate dialog.
    when (uiState.dialog) {
        null -> Unit
        WindowsDesktopDialog.LOGIN -> {
            WindowsLoginDialog(
                state = uiState.authState,
                onPhoneChange = { phone -> onAuthPhoneChanged(controller, uiStateHolder, phone) },
                onAgreementChange = { accepted -> onAuthAgreementChanged(controller, uiStateHolder, accepted) },
                // Auto-submit happens once the code has just been completed to four digits.
                onCodeChange = { code -> onAuthCodeChanged(controller, uiStateHolder, analytics, scope, authJob, code) },
                onSendCode = { sendCode(controller, analytics, scope, authJob, uiStateHolder) },
                onSubmit = { submitLogin(controller, analytics, scope, authJob, uiStateHolder) },
                onBack = { onBackToAuthPhone(controller, uiStateHolder) },
                onDismiss = { onDismissLoginDialog(controller, uiStateHolder) },
                onOpenUserAgreement = { openWebPage(USER_AGREEMENT_URL) },
                onOpenPrivacyPolicy = { openWebPage(PRIVACY_POLICY_URL) },
            )
        }
        WindowsDesktopDialog.DEVICE_MISMATCH -> {
            WindowsDeviceMismatchDialog({ onConfirmDeviceMismatch(controller, uiStateHolder) })
        }
        WindowsDesktopDialog.CUSTOMER_SERVICE_QR -> {
            // With no QR URL set, nothing is drawn, although the dialog state stays
            // CUSTOMER_SERVICE_QR.
            uiState.customerServiceQrUrl?.let { imageUrl ->
                WindowsCustomerServiceDialog(imageUrl, { onDismissCustomerServiceDialog(controller, uiStateHolder) })
            }
        }
        else -> {
            // The dialog is non-null here because the null case is matched first.
            WindowsMembershipGateDialog(
                uiState.dialog!!,
                { onDismissMembershipDialog(controller, uiStateHolder) },
                {
                    // The refresh and the dismissal run in order inside one coroutine, so the gate
                    // closes only after the new account snapshot has been applied.
                    refreshAccount(
                        scope,
                        controller,
                        uiStateHolder,
                        WindowsMembershipRefreshReason.FOREGROUND,
                        dismissAfter = true,
                    )
                },
                { onUpgradeMembership(controller, uiStateHolder) },
            )
        }
    }

    // A delegated property can't be smart-cast, so the release is copied to a local value for the
    // null check.
    val promptedRelease = updateRelease
    // Dismissing only hides the prompt and keeps the release. The next update action then reopens
    // the prompt instead of checking again.
    if (showUpdatePrompt && promptedRelease != null) {
        WindowsUpdateDialog(
            promptedRelease,
            updateRequired,
            updateBusy,
            updateProgressPercent,
            updateFailureMessage,
            {
                installSelectedUpdate(
                    updateCoordinator = updateCoordinator,
                    scope = scope,
                    updateBusy = updateBusyHolder,
                    updateRelease = updateReleaseHolder,
                    updateFailureMessage = updateFailureMessageHolder,
                    updateStatus = updateStatusHolder,
                    updateProgressPercent = updateProgressPercentHolder,
                    onRequestExit = onRequestExit,
                    showUpdatePrompt = showUpdatePromptHolder,
                )
            },
            { showUpdatePrompt = false },
        )
    }

    // Promotion dialogs appear only when no main dialog is open. At most one is shown at a time,
    // in the order input, bound, then notice.
    if (uiState.dialog == null && uiState.promotionState.showInputDialog) {
        WindowsPromotionInputDialog(
            uiState.promotionState,
            { code -> onPromotionCodeChanged(controller, uiStateHolder, code) },
            { submitPromotionCode(controller, scope, uiStateHolder) },
            { onDismissPromotionInput(controller, uiStateHolder) },
        )
    } else if (uiState.dialog == null && uiState.promotionState.showBoundDialog) {
        // A missing promotion code is shown as an empty string.
        WindowsPromotionBoundDialog(
            uiState.promotionState.promotionCode ?: "",
            { onDismissPromotionBound(controller, uiStateHolder) },
        )
    } else if (uiState.dialog == null && uiState.promotionState.noticeMessage != null) {
        WindowsPromotionNoticeDialog(
            uiState.promotionState.noticeMessage ?: "",
            { onDismissPromotionNotice(controller, uiStateHolder) },
        )
    }
}

// Rounded content panel: the page header above the screen for the selected route.
@Composable
private fun ContentSurface(
    uiState: WindowsDesktopUiState,
    mobileDownloadUrl: String,
    onUpdateAiState: ((WindowsAiRecordUiState) -> WindowsAiRecordUiState) -> Unit,
    onSearchSuggestions: suspend (String, String?) -> List<String>,
    onBrowseCaptureWindows: () -> Unit,
    onStartRecording: () -> Unit,
    onStopRecording: () -> Unit,
    onSelectMembershipPlan: (String) -> Unit,
    onCreateMembershipPayment: () -> Unit,
    showMembershipPayment: Boolean,
    onDismissMembershipPayment: () -> Unit,
    onTopMembershipClick: (WindowsMembershipTopEntryKind) -> Unit,
    onLogin: () -> Unit,
    onLogout: () -> Unit,
    onContactService: () -> Unit,
    onCopyId: () -> Unit,
    onPromotion: () -> Unit,
    showAboutUs: Boolean,
    showProductPrinciple: Boolean,
    updateRelease: WindowsUpdateRelease?,
    updateStatus: String?,
    updateBusy: Boolean,
    onUpdateAction: () -> Unit,
    onOpenAboutUs: () -> Unit,
    onCloseAboutUs: () -> Unit,
    onOpenProductPrinciple: () -> Unit,
    onCloseProductPrinciple: () -> Unit,
    onOpenProfileHelpCenter: () -> Unit,
    onCloseProfileHelpCenter: () -> Unit,
) {
    val contentShape = RoundedCornerShape(8.dp)
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = WindowsPokerColors.dark0,
        shape = contentShape,
        border = BorderStroke(1.dp, WindowsPokerColors.dark3),
    ) {
        Column {
            PageHeader(
                selectedRoute = uiState.selectedRoute,
                title = when {
                    showProductPrinciple -> "产品原理声明"
                    showAboutUs -> "关于我们"
                    else -> uiState.selectedRoute.title
                },
                isLoggedIn = uiState.profileState.isLoggedIn,
                membership = uiState.membershipState,
                onMembershipClick = onTopMembershipClick,
            )
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 24.dp, vertical = 18.dp),
                contentAlignment = Alignment.TopCenter,
            ) {
                // Caps the page at 1600 dp wide, centred inside the padded area.
                Box(
                    modifier = Modifier
                        .widthIn(max = 1600.dp)
                        .fillMaxHeight()
                        .fillMaxWidth(),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    when (uiState.selectedRoute) {
                        WindowsNavigationRoute.AI_RECORD -> WindowsAiRecordScreen(
                            state = uiState.aiRecordState,
                            captureWindows = uiState.captureWindows,
                            selectedCaptureWindowId = uiState.selectedCaptureWindowId,
                            recordingState = uiState.recordingState,
                            startMessage = uiState.startMessage,
                            startAttemptId = uiState.startAttemptId,
                            startErrorCode = uiState.startErrorCode,
                            startFailureDiagnostics = uiState.startFailureClipboardText(
                                appVersion = "${WindowsBuildEnvironment.versionName} (${WindowsBuildEnvironment.versionCode}, ${WindowsBuildEnvironment.channel})",
                                systemVersion = listOfNotNull(
                                    System.getProperty("os.name"),
                                    System.getProperty("os.version"),
                                    System.getProperty("os.arch"),
                                ).joinToString(" "),
                            ),
                            onUpdateState = onUpdateAiState,
                            onSearchSuggestions = onSearchSuggestions,
                            onBrowseCaptureWindows = onBrowseCaptureWindows,
                            onStartRecording = onStartRecording,
                            onStopRecording = onStopRecording,
                            onContactSupport = onContactService,
                        )

                        // The player count comes from the AI record configuration, not from the
                        // payment state.
                        WindowsNavigationRoute.MEMBERSHIP -> WindowsMembershipScreen(
                            state = uiState.profileState,
                            paymentState = uiState.membershipPaymentState,
                            selectedPlayerCount = uiState.aiRecordState.selectedPlayerCount,
                            onSelectPlan = onSelectMembershipPlan,
                            onCreateOrder = onCreateMembershipPayment,
                            isSelectionDialogVisible = showMembershipPayment,
                            onDismissSelectionDialog = onDismissMembershipPayment,
                            onOpenAgreement = { openWebPage(PAYMENT_AGREEMENT_URL) },
                        )

                        // Back from the help centre always returns to PROFILE, whichever page
                        // opened it.
                        WindowsNavigationRoute.HELP_CENTER -> WindowsHelpCenterScreen(
                            onBack = onCloseProfileHelpCenter,
                            onContactService = onContactService,
                        )

                        // PROFILE shows one of three pages. Product principle wins over About, and
                        // the profile page is shown when neither flag is set.
                        WindowsNavigationRoute.PROFILE -> if (showProductPrinciple) {
                            WindowsProductPrincipleScreen(onBack = onCloseProductPrinciple)
                        } else if (showAboutUs) {
                            // The update button is disabled while a check or install runs. Its
                            // label changes once a release is known, and the same action then
                            // reopens the prompt instead of checking again.
                            WindowsAboutUsScreen(
                                versionName = WindowsBuildEnvironment.versionName,
                                versionCode = WindowsBuildEnvironment.versionCode,
                                updateStatusText = updateStatus,
                                updateActionEnabled = !updateBusy,
                                updateAvailable = updateRelease != null,
                                updateActionText = if (updateRelease == null) "检查更新" else "立即更新",
                                onUpdateAction = onUpdateAction,
                                onBack = onCloseAboutUs,
                                onOpenUserAgreement = { openWebPage(USER_AGREEMENT_URL) },
                                onOpenPrivacyPolicy = { openWebPage(PRIVACY_POLICY_URL) },
                                onOpenPaymentAgreement = { openWebPage(PAYMENT_AGREEMENT_URL) },
                                onOpenProductPrinciple = onOpenProductPrinciple,
                            )
                        } else WindowsProfileScreen(
                            state = uiState.profileState,
							promotionState = uiState.promotionState,
							versionName = WindowsBuildEnvironment.versionName,
							mobileDownloadUrl = mobileDownloadUrl,
                            onLogin = onLogin,
                            onLogout = onLogout,
                            onContactService = onContactService,
                            onCopyId = onCopyId,
							onPromotionClick = onPromotion,
							onOpenHelpCenter = onOpenProfileHelpCenter,
							onOpenAboutUs = onOpenAboutUs,
                        )
                    }
                }
            }
        }
    }
}

private fun interface MemberActions {
    operator fun invoke(
        isLoggedIn: Boolean,
        isMembershipActive: Boolean,
    )
}

private fun interface RequestLogin {
    operator fun invoke(pendingMembershipPayment: Boolean)
}

private fun interface CheckForUpdates {
    operator fun invoke(manual: Boolean)
}

/**
 * A URI that can't be parsed is caught by the same handler as a failure to open the browser.
 */
private fun openWebPage(url: String) {
    // Failures to open the browser are ignored.
    try {
        WindowsDesktopBrowserPort.open(URI(url))
    } catch (e: Exception) {
    }
}

/**
 * Only AI_RECORD gets the highlight colour and its own font. On other routes takeIf returns null,
 * so the theme font is used. The title takes all the width the membership entry leaves free.
 */
@Composable
private fun PageHeader(
    selectedRoute: WindowsNavigationRoute,
    title: String = selectedRoute.title,
    isLoggedIn: Boolean,
    membership: WindowsMembershipState,
    onMembershipClick: (WindowsMembershipTopEntryKind) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(72.dp)
            .padding(start = 24.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = title,
            color = if (selectedRoute == WindowsNavigationRoute.AI_RECORD) {
                WindowsPokerColors.primary6
            } else {
                WindowsPokerColors.dark10
            },
            fontSize = 27.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = WindowsJinBuTiFontFamily.takeIf {
                selectedRoute == WindowsNavigationRoute.AI_RECORD
            },
            modifier = Modifier.weight(1f),
        )
        WindowsMembershipTopEntry(
            isLoggedIn = isLoggedIn,
            membership = membership,
            onClick = onMembershipClick,
        )
    }
}

/**
 * Makes the window visible, raises it, then asks for focus, in that order.
 */
internal fun restoreMainWindow(window: Window) {
    window.isVisible = true
    window.toFront()
    window.requestFocus()
}

/**
 * Loads previews on the shell's scope. The finally block clears the loading flag even when the
 * request fails or is cancelled.
 */
private fun refreshWindowBrowser(
    scope: CoroutineScope,
    windowBrowserLoading: MutableState<Boolean>,
    controller: WindowsDesktopUiController,
    uiState: MutableState<WindowsDesktopUiState>,
) {
    // A request made while a load is running is dropped, not queued.
    if (windowBrowserLoading.value) return
    windowBrowserLoading.value = true
    scope.launch {
        try {
            uiState.value = controller.refreshCaptureWindowPreviews(uiState.value)
        } finally {
            windowBrowserLoading.value = false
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
    // The picker is shown and the main window disabled before the load begins, so the picker
    // appears at once with its loading flag set.
    windowBrowserVisible.value = true
    window.isEnabled = false
    refreshWindowBrowser(scope, windowBrowserLoading, controller, uiState)
}

/**
 * Re-enables the main window before restoring it, so the window is raised and asked for focus in
 * an enabled state.
 */
private fun closeWindowBrowser(
    window: Window,
    windowBrowserVisible: MutableState<Boolean>,
) {
    windowBrowserVisible.value = false
    window.isEnabled = true
    restoreMainWindow(window)
}

/**
 * Runs in the background. The snapshot is applied to the state that is current when the request
 * returns, not to the state at launch. With dismissAfter set, whatever dialog is current then is
 * dismissed.
 */
private fun refreshAccount(
    scope: CoroutineScope,
    controller: WindowsDesktopUiController,
    uiState: MutableState<WindowsDesktopUiState>,
    reason: WindowsMembershipRefreshReason,
    dismissAfter: Boolean = false,
) {
    scope.launch {
        val snapshot = controller.refreshAccount(reason)
        uiState.value = controller.applyAccountSnapshot(uiState.value, snapshot)
        if (dismissAfter) {
            uiState.value = controller.dismissDialog(uiState.value)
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
    // While a send or a login is in flight, this call does nothing.
    authJob.value?.takeIf(Job::isActive)?.let { return }
    // The same timestamp is passed to both the begin step and the complete step of this send.
    val nowEpochMs = System.currentTimeMillis()
    val sendingState = controller.beginSendLoginCode(uiState.value, nowEpochMs)
    uiState.value = sendingState
    // The begin step may refuse to send and leave the flow in another state. In that case no event
    // is tracked and no job starts.
    if (sendingState.authState.flow != WindowsAccountFlowState.SENDING_CODE) return
    analytics.track("Auth_SMS_CodeSending")
    // The job is stored so that a second send, or a login submit, is refused until it finishes.
    authJob.value = scope.launch {
        try {
            val authState = controller.completeSendLoginCode(sendingState.authState, nowEpochMs)
            // Ignore results of an outdated send operation.
            if (uiState.value.authState.operationId != authState.operationId) return@launch
            uiState.value = uiState.value.copy(authState = authState)
            if (authState.flow == WindowsAccountFlowState.CODE_SENT) {
                analytics.track("Auth_SMS_CodeSent")
            }
        } finally {
            // Cleared in finally, so a failed or cancelled send also unblocks later auth actions.
            authJob.value = null
        }
    }
}

private fun submitLogin(
    controller: WindowsDesktopUiController,
    analytics: WindowsAnalytics,
    scope: CoroutineScope,
    authJob: MutableState<Job?>,
    uiState: MutableState<WindowsDesktopUiState>,
) {
    // Uses the same in-flight guard as sendCode, so a send and a login never overlap.
    authJob.value?.takeIf { it.isActive }?.let { return }
    // Only a state whose flow is AUTHENTICATING goes on. Any other result of beginSubmitLogin,
    // such as a rejected code, has already been written to the holder for the dialog to show.
    val startedState = controller.beginSubmitLogin(uiState.value)
    uiState.value = startedState
    if (startedState.authState.flow != WindowsAccountFlowState.AUTHENTICATING) {
        return
    }
    analytics.track("Auth_SMS_LoginStarted")
    val job = scope.launch {
        try {
            val update = controller.completeSubmitLogin(startedState.authState)
            // The update is merged into the current state, so edits made during the request are
            // kept.
            uiState.value = controller.applyAuthUpdate(
                uiState.value,
                update,
            )
            // closeDialog marks a successful login. The analytics account is set only when the
            // snapshot carries a user id. The promotion is then refreshed for the new session.
            if (update.closeDialog) {
                update.accountSnapshot?.identity?.userId?.let(analytics::setAccount)
                analytics.track("Auth_SMS_Login_Success")
                analytics.track("User_Login_Success")
                uiState.value = controller.refreshPromotion(uiState.value, true)
            } else {
                // A failure is tracked only when it carries an error message.
                update.authState.errorMessage?.let { message ->
                    analytics.track(
                        "Auth_SMS_Login_Failed",
                        mapOf("error" to message),
                    )
                }
            }
        } finally {
            authJob.value = null
        }
    }
    // Stored after launch so that the guards at the top of sendCode and submitLogin see it.
    authJob.value = job
}

/**
 * Unlike login, no job guard is used here. A second submit is turned away only if
 * beginPromotionBind stops marking the state as submitting.
 */
private fun submitPromotionCode(
    controller: WindowsDesktopUiController,
    scope: CoroutineScope,
    uiState: MutableState<WindowsDesktopUiState>,
) {
    val startedState = controller.beginPromotionBind(uiState.value)
    uiState.value = startedState
    if (!startedState.promotionState.isSubmitting) {
        return
    }
    scope.launch {
        // The controller works from the snapshot taken at submit time. Only the fields copied
        // below reach the live state.
        val bound = controller.completePromotionBind(startedState)
        // Only what the bind changes, the promotion and the account refreshed after it, is applied
        // to the current state, so changes made while the request ran are kept.
        val current = uiState.value
        uiState.value = current.copy(
            promotionState = bound.promotionState,
            aiRecordState = current.aiRecordState.copy(
                isLoggedIn = bound.aiRecordState.isLoggedIn,
                membershipLabel = bound.aiRecordState.membershipLabel,
            ),
            profileState = bound.profileState,
            topBarState = bound.topBarState,
            membershipState = bound.membershipState,
        )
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
    // Sub-pages close on every selection, including a fresh click on PROFILE.
    showAboutUs.value = false
    showProductPrinciple.value = false
    // PROFILE while logged out opens the login dialog through the controller rather than switching
    // route. MEMBERSHIP also goes through the controller. Other routes switch directly.
    uiState.value = when {
            route == WindowsNavigationRoute.PROFILE && !uiState.value.profileState.isLoggedIn ->
                controller.openLogin(uiState.value)
            route == WindowsNavigationRoute.MEMBERSHIP ->
                controller.openMembership(uiState.value)
            else -> uiState.value.copy(selectedRoute = route)
        }
    // Events are tracked against the state after the change. PROFILE is tracked only when logged
    // in, and MEMBERSHIP and HELP_CENTER send no page event from here.
    when (route) {
        WindowsNavigationRoute.AI_RECORD -> analytics.track("Page_AIRecord")
        WindowsNavigationRoute.PROFILE -> {
            if (uiState.value.profileState.isLoggedIn) {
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
    transform: (WindowsAiRecordUiState) -> WindowsAiRecordUiState,
) {
    // The transform is applied by the controller, which returns the whole new desktop state.
    uiState.value = controller.updateConfiguration(uiState.value, transform)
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
    // The checks run in a fixed order: a required update comes first, then a missing capture
    // window, then a start already pending.
    if (readUpdateRequired(updateRequired)) {
        writeShowUpdatePrompt(showUpdatePrompt, true)
        return
    }
    if (uiState.value.selectedCaptureWindowId == null) {
        openWindowBrowser(window, windowBrowserVisible, scope, windowBrowserLoading, controller, uiState)
        return
    }
    // Guards against a second start while one is pending. The flag is passed to
    // startRecordingTracked and is not cleared here.
    if (startInFlight.value) return
    startInFlight.value = true
    // A fresh id tags both the STARTING state and the tracked attempt, so results can be matched
    // to this try.
    val attemptId = UUID.randomUUID().toString()
    // Null when the selected id is not in the current window list. startRecordingTracked receives
    // it as it is.
    val selectedWindow = uiState.value.captureWindows.firstOrNull { it.id == uiState.value.selectedCaptureWindowId }
    val attemptStartedAtMs = System.currentTimeMillis()
    // Taken before STARTING is written, so startRecordingTracked gets the state as it was before
    // the attempt.
    val requestedState = uiState.value
    val startedState = requestedState.copy(
        recordingState = WindowsRecordingState.STARTING,
        startMessage = "正在启动记牌",
        startAttemptId = attemptId,
    )
    uiState.value = startedState
    scope.launch {
        startRecordingTracked(
            attemptId = attemptId,
            selectedWindow = selectedWindow,
            requested = requestedState,
            analytics = analytics,
            controller = controller,
            startedAtMs = attemptStartedAtMs,
            starting = startedState,
            uiState = uiState,
            window = window,
            startInFlight = startInFlight,
        )
    }
}

/**
 * Plan clicks are ignored while plans load or while an order is being created, since both set
 * isLoading.
 */
private fun onPlanSelected(
    controller: WindowsDesktopUiController,
    uiState: MutableState<WindowsDesktopUiState>,
    planCode: String,
) {
    if (uiState.value.membershipPaymentState.isLoading) {
        return
    }
    uiState.value = controller.selectMembershipPlan(uiState.value, planCode)
}

/**
 * Logged out, the dialog is closed and login opens instead. Logged in, the dialog always opens,
 * and a new order is created only when needed.
 */
private fun onMembershipPaymentClick(
    controller: WindowsDesktopUiController,
    scope: CoroutineScope,
    uiState: MutableState<WindowsDesktopUiState>,
    showMembershipPayment: MutableState<Boolean>,
) {
    if (!uiState.value.profileState.isLoggedIn) {
        showMembershipPayment.value = false
        uiState.value = controller.openLogin(uiState.value)
    } else {
        showMembershipPayment.value = true
        // An order is reusable when it has a number and is still polling or has succeeded. For
        // example, a pending order that is still polled is shown again, while a failed one is
        // replaced.
        val payment = uiState.value.membershipPaymentState
        // An existing order is reused while it is still being polled or has already succeeded.
        val reusable = payment.outTradeNo != null && (
            controller.shouldPollMembershipPayment(payment) ||
                payment.fulfillmentStatus.equals("succeeded", ignoreCase = true)
            )
        // With no plan selected, the dialog opens but no order is created.
        if (!reusable && payment.selectedPlanCode != null) {
            val requestedPlanCode = payment.selectedPlanCode
            // The plan is selected again through the controller before isLoading is set and the
            // old message cleared.
            val state = controller.selectMembershipPlan(uiState.value, requestedPlanCode)
            val requested = state.copy(
                membershipPaymentState = state.membershipPaymentState.copy(
                    isLoading = true,
                    message = null,
                ),
            )
            uiState.value = requested
            // The result is built from the `requested` snapshot and applied only while the same
            // plan is still selected.
            scope.launch {
                createMembershipPaymentAndApply(controller, requested, requestedPlanCode, uiState)
            }
        }
    }
}

/**
 * The click is tracked with its entry source before membership opens, whether or not the user is
 * logged in.
 */
private fun onTopMembershipClick(
    analytics: WindowsAnalytics,
    controller: WindowsDesktopUiController,
    uiState: MutableState<WindowsDesktopUiState>,
    kind: WindowsMembershipTopEntryKind,
) {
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
    // Both events are tracked before the state changes, so they are sent even if the logout
    // request fails.
    analytics.track("Profile_AccountSettings_Logout")
    analytics.track("User_Logout")
    uiState.value = controller.beginLogout(uiState.value)
    scope.launch {
        // This reads uiState.value after logout returns, after beginLogout's state is in place.
        logoutAndApplySnapshot(controller, uiState)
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
    // Selection and closing happen at once. The window list is reloaded in the background
    // afterwards.
    uiState.value = controller.selectCaptureWindow(uiState.value, windowId)
    closeWindowBrowser(window, windowBrowserVisible)
    scope.launch {
        uiState.value = controller.refreshCaptureWindows(uiState.value)
        // The plain list carries no previews, so the selected window's preview is loaded again.
        RefreshCapturePreviewAction(controller, uiState).refresh()
    }
}

private fun onPokerOverlayPreferencesChanged(
    controller: WindowsDesktopUiController,
    uiState: MutableState<WindowsDesktopUiState>,
    preferences: WindowsPokerOverlayPreferences,
) {
    // Overlay preferences are stored through the same configuration path as other AI record
    // settings.
    uiState.value = controller.updateConfiguration(uiState.value) {
        it.updatePokerOverlayPreferences(preferences)
    }
}

private fun onManualReset(
    analytics: WindowsAnalytics,
    controller: WindowsDesktopUiController,
    uiState: MutableState<WindowsDesktopUiState>,
) {
    // The event is tracked first, then the controller resets the game in the state.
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
    // The code length is read before the controller normalises the input.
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
    // NEED_SVIP asks for the SVIP tier. Every other gate dialog asks for VIP.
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

/**
 * These read and write helpers only wrap the update holders. They hold no logic of their own.
 */
private fun readUpdateBusy(updateBusy: MutableState<Boolean>): Boolean = updateBusy.value

private fun writeUpdateBusy(updateBusy: MutableState<Boolean>, busy: Boolean) {
    updateBusy.value = busy
}

private fun readUpdateRequired(updateRequired: MutableState<Boolean>): Boolean = updateRequired.value

private fun writeUpdateRequired(updateRequired: MutableState<Boolean>, required: Boolean) {
    updateRequired.value = required
}

private fun readShowUpdatePrompt(showUpdatePrompt: MutableState<Boolean>): Boolean = showUpdatePrompt.value

private fun writeShowUpdatePrompt(showUpdatePrompt: MutableState<Boolean>, show: Boolean) {
    showUpdatePrompt.value = show
}

private fun readUpdateProgressPercent(updateProgressPercent: MutableState<Int?>): Int? = updateProgressPercent.value

private fun writeUpdateProgressPercent(updateProgressPercent: MutableState<Int?>, percent: Int?) {
    updateProgressPercent.value = percent
}

private fun readUpdateFailureMessage(updateFailureMessage: MutableState<String?>): String? =
    updateFailureMessage.value

private fun writeUpdateFailureMessage(updateFailureMessage: MutableState<String?>, message: String?) {
    updateFailureMessage.value = message
}

private fun readUpdateRelease(updateRelease: MutableState<WindowsUpdateRelease?>): WindowsUpdateRelease? =
    updateRelease.value

private fun writeUpdateRelease(updateRelease: MutableState<WindowsUpdateRelease?>, release: WindowsUpdateRelease?) {
    updateRelease.value = release
}

private fun setUpdateStatus(updateStatus: MutableState<String?>, status: String?) {
    updateStatus.value = status
}

private fun installSelectedUpdate(
    updateCoordinator: WindowsUpdateCoordinator?,
    scope: CoroutineScope,
    updateBusy: MutableState<Boolean>,
    updateRelease: MutableState<WindowsUpdateRelease?>,
    updateFailureMessage: MutableState<String?>,
    updateStatus: MutableState<String?>,
    updateProgressPercent: MutableState<Int?>,
    onRequestExit: () -> Unit,
    showUpdatePrompt: MutableState<Boolean>,
) {
    // A second tap while a check or install is busy does nothing.
    if (readUpdateBusy(updateBusy)) {
        return
    }
    val selected = readUpdateRelease(updateRelease) ?: return
    // Without a coordinator, the same message goes to the dialog and to the status. Busy is never
    // set in this case.
    if (updateCoordinator == null) {
        writeUpdateFailureMessage(updateFailureMessage, "暂时无法使用自动更新，请稍后重试。")
        setUpdateStatus(updateStatus, readUpdateFailureMessage(updateFailureMessage))
        return
    }
    // These four writes happen before the coroutine starts, so the dialog shows 0% and the status
    // text at once.
    writeUpdateBusy(updateBusy, true)
    writeUpdateProgressPercent(updateProgressPercent, 0)
    writeUpdateFailureMessage(updateFailureMessage, null)
    setUpdateStatus(updateStatus, "正在准备更新…")
    scope.launch {
        val result = updateCoordinator.install(selected) { downloaded, total ->
            val percent = if (total > 0L) (downloaded * 100 / total).coerceIn(0L, 100L) else 0L
            // Progress may be reported off the UI thread; state is updated from the shell scope.
            scope.launch {
                UpdateProgressStatus(percent, updateProgressPercent, updateStatus).update()
            }
        }
        when (result) {
            // Busy stays true here, so no check or install can start while the app exits.
            WindowsUpdateInstallResult.ExitRequired -> {
                setUpdateStatus(updateStatus, "安装程序已就绪，应用即将重启")
                onRequestExit()
            }
            is WindowsUpdateInstallResult.Failed -> {
                // After a failure, busy and progress are reset and the prompt is reopened with the
                // message, so the user can try again.
                val message = windowsUpdateFailureMessage(result.reason)
                writeUpdateFailureMessage(updateFailureMessage, message)
                setUpdateStatus(updateStatus, message)
                writeUpdateBusy(updateBusy, false)
                writeUpdateProgressPercent(updateProgressPercent, null)
                writeShowUpdatePrompt(showUpdatePrompt, true)
            }
        }
    }
}

private fun handleUpdateAction(
    updateCoordinator: WindowsUpdateCoordinator?,
    scope: CoroutineScope,
    updateBusy: MutableState<Boolean>,
    updateRelease: MutableState<WindowsUpdateRelease?>,
    showUpdatePrompt: MutableState<Boolean>,
    updateStatus: MutableState<String?>,
    updateFailureMessage: MutableState<String?>,
    updateRequired: MutableState<Boolean>,
) {
    // While a check or install runs, this call does nothing.
    if (readUpdateBusy(updateBusy)) {
        return
    }
    // A release found earlier is shown again instead of checking once more.
    if (readUpdateRelease(updateRelease) != null) {
        writeShowUpdatePrompt(showUpdatePrompt, true)
        return
    }
    // Without a coordinator, only the status changes. The dialog is not opened.
    if (updateCoordinator == null) {
        setUpdateStatus(updateStatus, "暂时无法使用自动更新，请稍后重试。")
        return
    }
    // Busy is set and the old failure cleared right away. The status text is set once the
    // coroutine runs.
    writeUpdateBusy(updateBusy, true)
    writeUpdateFailureMessage(updateFailureMessage, null)
    scope.launch {
        setUpdateStatus(updateStatus, "正在检查更新…")
        // NoRelease and UpToDate show the same status.
        when (val result = updateCoordinator.check()) {
            WindowsUpdateCheckResult.NoRelease,
            is WindowsUpdateCheckResult.UpToDate -> {
                setUpdateStatus(updateStatus, "当前已是最新版本")
            }
            is WindowsUpdateCheckResult.Failed -> {
                setUpdateStatus(updateStatus, windowsUpdateFailureMessage(result.reason))
            }
            is WindowsUpdateCheckResult.Available -> {
                // The release and its required flag are stored before the prompt opens, so the
                // dialog and the recording guard see both at once. The status puts "V" in front of
                // the release version.
                writeUpdateRelease(updateRelease, result.release)
                writeUpdateRequired(updateRequired, result.required)
                writeShowUpdatePrompt(showUpdatePrompt, true)
                setUpdateStatus(
                    updateStatus,
                    if (result.required) {
                        "需要更新到 V" + result.release.version
                    } else {
                        "V" + result.release.version + " 已可更新"
                    },
                )
            }
        }
        // Busy is reset after every result the check returns, including a failure.
        writeUpdateBusy(updateBusy, false)
    }
}
