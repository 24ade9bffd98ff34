/*
 * Holds everything the desktop screens show as one immutable value: the selected route, each
 * screen's sub-state, the capture-window list and choice, recording progress, recognition and
 * start-error details, membership, auth, dialog and sync status.
 */
package com.velvitix.windows.app.ui.state

import com.velvitix.windows.app.membership.WindowsMembershipState
import com.velvitix.windows.app.ui.controller.WindowsAuthUiState

/**
 * Every property has a default, so a no-argument call gives the starting state: the AI_RECORD
 * route, IDLE recording and sync, no capture windows or selection, zero frames and recognitions,
 * Unknown membership, configAvailable false and no dialog. Being a data class, a change is made
 * with copy, which keeps every other field as it was; in the nullable fields, null means no value
 * has been set.
 */
data class WindowsDesktopUiState(
    val selectedRoute: WindowsNavigationRoute = WindowsNavigationRoute.AI_RECORD,
    val aiRecordState: WindowsAiRecordUiState = WindowsAiRecordUiState.default(),
    val profileState: WindowsProfileUiState = WindowsProfileUiState(),
    val promotionState: WindowsPromotionUiState = WindowsPromotionUiState(),
    val membershipPaymentState: WindowsMembershipPaymentUiState = WindowsMembershipPaymentUiState(),
    val topBarState: WindowsTopBarState = WindowsTopBarState(),
    val captureWindows: List<WindowsCaptureWindowUiState> = emptyList(),
    val captureWindowMessage: String? = null,
    val selectedCaptureWindowId: String? = null,
    val recordingState: WindowsRecordingState = WindowsRecordingState.IDLE,
    val recordingStartedAtMs: Long? = null,
    val processedFrameCount: Long = 0L,
    val lastFrameAtMs: Long? = null,
    val lastRecognizedCount: Int = 0,
    val lastRecognizedLabels: List<String> = emptyList(),
    val lastDisplaySummary: Map<String, Any?> = emptyMap(),
    val lastPostprocessError: String? = null,
    val startMessage: String? = null,
    val startAttemptId: String? = null,
    val startErrorCode: String? = null,
    val startErrorDetail: String? = null,
    val configAvailable: Boolean = false,
    val membershipState: WindowsMembershipState = WindowsMembershipState.Unknown,
    val authState: WindowsAuthUiState = WindowsAuthUiState(),
    val dialog: WindowsDesktopDialog? = null,
    val customerServiceQrUrl: String? = null,
    val syncState: WindowsStartupSyncState = WindowsStartupSyncState.IDLE,
)
