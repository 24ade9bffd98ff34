package com.velvitix.windows.app.ui.controller

import androidx.compose.runtime.internal.StabilityInferred
import com.velvitix.windows.app.account.WindowsAccountCoordinatorPort
import com.velvitix.windows.app.account.WindowsAccountOperationResult
import com.velvitix.windows.app.account.WindowsAccountSnapshot
import com.velvitix.windows.app.bootstrap.WindowsAppBootstrap
import com.velvitix.windows.app.bootstrap.WindowsHostBootstrapResult
import com.velvitix.windows.app.customer.WindowsCustomerServiceResult
import com.velvitix.windows.app.promotion.WindowsPromotionGateway
import com.velvitix.windows.app.runtime.WindowsLiveRecognitionSessionPhase
import com.velvitix.windows.app.runtime.WindowsLiveRecognitionSessionSnapshot
import com.velvitix.windows.app.runtime.WindowsLiveRecognitionStopRequest
import com.velvitix.windows.app.ui.state.WindowsDesktopDialog
import com.velvitix.windows.app.ui.state.WindowsDesktopUiState
import com.velvitix.windows.app.ui.state.WindowsGamePresetOption
import com.velvitix.windows.app.ui.state.WindowsPromotionUiState
import com.velvitix.windows.app.ui.state.WindowsRecordingState
import com.velvitix.windows.app.ui.state.WindowsStartupSyncState

// Coordinates the desktop window's state: promotion notices, login and logout, customer service,
// startup sync and runtime recognition status.
@StabilityInferred(parameters = 0)
class WindowsDesktopUiController(
    private val appBootstrap: WindowsAppBootstrap,
    private val accountCoordinatorOverride: WindowsAccountCoordinatorPort? = null,
    private val promotionGatewayOverride: WindowsPromotionGateway? = null,
    private val customerServiceAction: (suspend () -> WindowsCustomerServiceResult?)? = null,
) {
    // Account coordinator supplied by the host environment once bootstrap has finished.
    private var environmentAccountCoordinator: WindowsAccountCoordinatorPort? = null

    /**
     * Only the notice text is cleared; the rest of the promotion state is kept.
     */
    fun dismissPromotionNotice(current: WindowsDesktopUiState): WindowsDesktopUiState =
        current.copy(
            promotionState = current.promotionState.copy(noticeText = null),
        )

    suspend fun logout(current: WindowsDesktopUiState): WindowsDesktopUiState =
        applyLogoutSnapshot(current, logoutAccount())

    /**
     * Applies a logged-out snapshot locally without calling the coordinator, so the window can
     * clear before the real logout finishes.
     */
    fun beginLogout(current: WindowsDesktopUiState): WindowsDesktopUiState =
        applyLogoutSnapshot(current, loggedOutSnapshot())

    suspend fun logoutAccount(): WindowsAccountSnapshot =
        accountCoordinator().logout()

    /**
     * The snapshot is applied first and the copy then resets auth, promotion, dialog and QR. This
     * keeps those fields reset whatever the snapshot contains.
     */
    fun applyLogoutSnapshot(
        current: WindowsDesktopUiState,
        snapshot: WindowsAccountSnapshot,
    ): WindowsDesktopUiState =
        applyAccountSnapshot(current, snapshot).copy(
            authState = WindowsAuthUiState(),
            promotionState = WindowsPromotionUiState(),
            dialog = null,
            customerServiceQrUrl = null,
        )

    suspend fun contactService(current: WindowsDesktopUiState): WindowsDesktopUiState =
        when (val result = customerServiceAction?.invoke() ?: appBootstrap.customerServiceHandler.open()) {
            WindowsCustomerServiceResult.OpenedBrowser ->
                current.copy(dialog = null, customerServiceQrUrl = null)
            WindowsCustomerServiceResult.Unavailable ->
                current.copy(
                    startMessage = "客服暂不可用，请稍后再试",
                    dialog = null,
                    customerServiceQrUrl = null,
                )
            is WindowsCustomerServiceResult.ShowQr ->
                current.copy(
                    dialog = WindowsDesktopDialog.CUSTOMER_SERVICE_QR,
                    customerServiceQrUrl = result.imageUrl,
                )
        }

    fun shutdown() {
        // The finally block still stops diagnostics and waits for their finalization if stopping
        // recognition throws. Stop is requested before the wait so that there is something to
        // finalize.
        try {
            recognitionControl.stop(WindowsLiveRecognitionStopRequest(reason = "app_exit"))
        } finally {
            appBootstrap.diagnosticRuntime.stop(reason = "app_exit")
            appBootstrap.diagnosticRuntime.awaitPendingFinalization()
        }
    }

    /**
     * Only sync-owned fields are taken from the synced state. Other recognition-record fields in
     * current, apart from presets, login and membership label, are kept.
     */
    fun applyStartupSync(
        current: WindowsDesktopUiState,
        synced: WindowsDesktopUiState,
    ): WindowsDesktopUiState =
        current.copy(
            configAvailable = synced.configAvailable,
            aiRecordState =
                current.aiRecordState
                    .withGamePresets(synced.aiRecordState.gamePresets)
                    .copy(
                        isLoggedIn = synced.aiRecordState.isLoggedIn,
                        membershipLabel = synced.aiRecordState.membershipLabel,
                    ),
            profileState = synced.profileState,
            membershipState = synced.membershipState,
            topBarState = synced.topBarState,
            syncState = synced.syncState,
        )

    private fun applyRuntimeSnapshot(
        current: WindowsDesktopUiState,
        snapshot: WindowsLiveRecognitionSessionSnapshot,
    ): WindowsDesktopUiState {
        val nextRecordingState = when (snapshot.phase) {
            WindowsLiveRecognitionSessionPhase.IDLE -> WindowsRecordingState.IDLE
            WindowsLiveRecognitionSessionPhase.STARTING -> WindowsRecordingState.STARTING
            WindowsLiveRecognitionSessionPhase.RUNNING -> WindowsRecordingState.RUNNING
            WindowsLiveRecognitionSessionPhase.STOPPING -> WindowsRecordingState.STOPPING
            // STOPPED shows as IDLE, so the UI has no separate stopped state.
            WindowsLiveRecognitionSessionPhase.STOPPED -> WindowsRecordingState.IDLE
            WindowsLiveRecognitionSessionPhase.FAILED -> WindowsRecordingState.FAILED
        }
        return current.copy(
            recordingState = nextRecordingState,
            startedAtMs = snapshot.startedAtMs,
            processedFrameCount = snapshot.processedFrameCount,
            lastFrameAtMs = snapshot.lastFrameAtMs,
            lastRecognizedCount = snapshot.lastRecognizedCount,
            lastRecognizedLabels = snapshot.lastRecognizedLabels,
            lastDisplaySummary = snapshot.lastDisplaySummary,
            lastPostprocessError = snapshot.lastPostprocessError,
            startMessage = if (snapshot.phase == WindowsLiveRecognitionSessionPhase.FAILED) {
                // Message and error fields change only on FAILED. Other phases keep any earlier
                // error rather than clearing it.
                runtimeMessage(snapshot.lastErrorCode)
            } else {
                current.startMessage
            },
            startErrorCode =
                if (snapshot.phase == WindowsLiveRecognitionSessionPhase.FAILED) {
                    snapshot.lastErrorCode?.name
                } else {
                    current.startErrorCode
                },
            startErrorDetail =
                if (snapshot.phase == WindowsLiveRecognitionSessionPhase.FAILED) {
                    snapshot.lastErrorMessage
                } else {
                    current.startErrorDetail
                },
        )
    }

    private fun mapBootstrapResult(
        current: WindowsDesktopUiState,
        result: WindowsHostBootstrapResult,
        syncState: WindowsStartupSyncState,
    ): WindowsDesktopUiState {
        // Recorded before anything else so that every later login, logout and code request goes to
        // this environment's coordinator, unless an override was supplied.
        environmentAccountCoordinator = result.environment.accountCoordinator
        val presets =
            result.gameConfig
                ?.gamePresetConfigs
                .orEmpty()
                .map { config ->
                    WindowsGamePresetOption(
                        platformKeywords = config.platformKeywords.orEmpty(),
                        modeKeywords = config.modeKeywords,
                        expectedDecks = config.deckCount,
                        expectedPlayers = config.playerCount,
                        initialCardCounts = config.initialCardCounts.orEmpty(),
                    )
                }
        // Presets are replaced only when a game config arrived. A null config keeps the current
        // presets, while a config with no preset list clears them to empty.
        val withPresets =
            if (result.gameConfig != null) {
                current.copy(
                    aiRecordState = current.aiRecordState.withGamePresets(presets),
                )
            } else {
                current
            }
        val withSnapshot = applyAccountSnapshot(withPresets, result.environment.accountSnapshot)
        // The account snapshot is applied before this copy, so configAvailable and syncState here
        // cannot be overwritten by it. Config counts as available only when the encrypted config
        // reports "refreshed"; a missing status gives false.
        return withSnapshot.copy(
            configAvailable = result.status.encryptedConfig?.code == "refreshed",
            syncState = syncState,
        )
    }

    private fun authController(
        onResult: (WindowsAccountOperationResult) -> Unit = {},
    ): WindowsAuthUiController =
        WindowsAuthUiController(
            object : WindowsAccountActionPort {
                override suspend fun requestLoginCode(phone: String): WindowsAccountOperationResult =
                    accountCoordinator().requestLoginCode(phone).also(onResult)

                override suspend fun login(phone: String, code: String): WindowsAccountOperationResult =
                    accountCoordinator().login(phone, code).also(onResult)
            },
        )

    /**
     * Precedence is the constructor override, then the coordinator recorded from the bootstrap
     * environment, then the bootstrap default. Until mapBootstrapResult runs, calls fall through
     * to appBootstrap.accountCoordinator.
     */
    private fun accountCoordinator(): WindowsAccountCoordinatorPort =
        accountCoordinatorOverride ?: environmentAccountCoordinator ?: appBootstrap.accountCoordinator

    private fun promotionGateway(): WindowsPromotionGateway =
        promotionGatewayOverride ?: appBootstrap.promotionGateway
}
