package com.velvitix.windows.app.ui.controller

import com.velvitix.windows.app.runtime.WindowsCaptureWindowListPort
import com.velvitix.windows.app.runtime.WindowsCaptureWindowOption
import com.velvitix.windows.app.runtime.WindowsCaptureWindowPreviewListPort
import com.velvitix.windows.app.runtime.WindowsLiveRecognitionStartCode
import com.velvitix.windows.app.runtime.WindowsLiveRecognitionStartRequest
import com.velvitix.windows.app.runtime.WindowsLiveRecognitionStopCode
import com.velvitix.windows.app.runtime.WindowsLiveRecognitionStopRequest
import com.velvitix.windows.app.ui.state.WindowsDesktopDialog
import com.velvitix.windows.app.ui.state.WindowsDesktopUiState
import com.velvitix.windows.app.ui.state.WindowsRecordingState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Turns user actions on the desktop window into new [WindowsDesktopUiState] values.
 */
class WindowsDesktopUiController(
    private val startAdapter: WindowsRecordingStartAdapter,
    private val captureWindowListPort: WindowsCaptureWindowListPort,
    // Runs on the IO dispatcher before the recognition runtime is started, if set.
    private val prepareLuaBundle: (suspend (WindowsLiveRecognitionStartRequest) -> Unit)? = null
) {
    /**
     * Checks start preconditions, then starts recognition. A blank attemptId is stored as null,
     * and every outcome overwrites rejectedReason.
     */
    suspend fun startRecording(
        current: WindowsDesktopUiState,
        attemptId: String = ""
    ): WindowsDesktopUiState {
        val result = startAdapter.evaluate(
            WindowsRecordingStartRequest(
                selectedGamePlatform = current.aiRecordState.selectedGamePlatform,
                selectedPlayerCount = current.aiRecordState.selectedPlayerCount,
                selectedCaptureWindowId = current.selectedCaptureWindowId,
                isLoggedIn = current.profileState.isLoggedIn,
                membershipState = current.membershipState,
                configAvailable = current.configAvailable
            )
        )
        // An expired membership goes through openMembershipRenewal instead of the rejection copy
        // below, so paymentUiMessage and dialog come from that call's result.
        if (result == WindowsRecordingStartResult.MEMBERSHIP_EXPIRED) {
            return openMembershipRenewal(current).copy(
                attemptId = attemptId.ifBlank { null },
                rejectedReason = result.name,
                recognitionErrorMessage = null
            )
        }
        if (result != WindowsRecordingStartResult.READY) {
            // Results without a dedicated dialog set dialog to null, closing whatever was open.
            val dialog = when (result) {
                WindowsRecordingStartResult.NEED_LOGIN -> WindowsDesktopDialog.LOGIN
                WindowsRecordingStartResult.NEED_VIP -> WindowsDesktopDialog.NEED_VIP
                WindowsRecordingStartResult.NEED_SVIP -> WindowsDesktopDialog.NEED_SVIP
                WindowsRecordingStartResult.MEMBERSHIP_EXPIRED -> {
                    null
                }
                WindowsRecordingStartResult.MEMBERSHIP_UNVERIFIED -> {
                    WindowsDesktopDialog.MEMBERSHIP_UNVERIFIED
                }
                else -> null
            }
            return current.copy(
                paymentUiMessage = result.message,
                attemptId = attemptId.ifBlank { null },
                rejectedReason = result.name,
                recognitionErrorMessage = null,
                dialog = dialog
            )
        }
        val request = current.toLiveRecognitionStartRequest(attemptId)
        // Preparation and start share one IO block, so start runs only after prepareLuaBundle
        // returns. An exception from preparation skips start and propagates to the caller.
        val runtimeResult = withContext(Dispatchers.IO) {
            prepareLuaBundle?.invoke(request)
            getRecognitionControl().start(request)
        }
        // Read once after start on the caller's context. RUNNING merges it into the state, and
        // FAILED takes only its lastErrorMessage.
        val runtimeSnapshot = getRecognitionControl().snapshot()
        return when (runtimeResult.code) {
            WindowsLiveRecognitionStartCode.RUNNING -> applyRuntimeSnapshot(
                current.copy(
                    captureRecordingState = WindowsRecordingState.RUNNING,
                    paymentUiMessage = "\u5df2\u5f00\u59cb\u76d1\u542c\u6240\u9009\u7a97\u53e3",
                    attemptId = attemptId.ifBlank { null },
                    rejectedReason = null,
                    recognitionErrorMessage = null,
                    dialog = null
                ),
                runtimeSnapshot
            )
            // Applies no snapshot and keeps the current dialog. Only RUNNING refreshes
            // runtime-derived fields.
            WindowsLiveRecognitionStartCode.ALREADY_RUNNING -> current.copy(
                captureRecordingState = WindowsRecordingState.RUNNING,
                paymentUiMessage = "\u8bb0\u724c\u5df2\u5728\u8fd0\u884c\u4e2d",
                attemptId = attemptId.ifBlank { null },
                rejectedReason = null,
                recognitionErrorMessage = null
            )
            WindowsLiveRecognitionStartCode.FAILED -> current.copy(
                captureRecordingState = WindowsRecordingState.FAILED,
                paymentUiMessage = runtimeMessage(runtimeResult.errorCode),
                attemptId = attemptId.ifBlank { null },
                rejectedReason = runtimeResult.errorCode?.name,
                recognitionErrorMessage = runtimeSnapshot.lastErrorMessage
            )
        }
    }

    fun stopRecording(current: WindowsDesktopUiState): WindowsDesktopUiState {
        // Base for every outcome. Each branch replaces STOPPING, so this method never returns it.
        val stoppingState = current.copy(captureRecordingState = WindowsRecordingState.STOPPING)
        val result = getRecognitionControl()
            .stop(WindowsLiveRecognitionStopRequest("user_requested"))
        return when (result.code) {
            WindowsLiveRecognitionStopCode.STOPPED -> applyRuntimeSnapshot(
                stoppingState.copy(
                    captureRecordingState = WindowsRecordingState.IDLE,
                    paymentUiMessage = "\u8bb0\u724c\u5df2\u505c\u6b62"
                ),
                result.snapshot
            )
            // Nothing was running, so this reports stopped without applying a snapshot.
            WindowsLiveRecognitionStopCode.NOT_RUNNING -> stoppingState.copy(
                captureRecordingState = WindowsRecordingState.IDLE,
                paymentUiMessage = "\u8bb0\u724c\u5df2\u505c\u6b62"
            )
            WindowsLiveRecognitionStopCode.FAILED -> applyRuntimeSnapshot(
                stoppingState.copy(
                    captureRecordingState = WindowsRecordingState.FAILED,
                    paymentUiMessage = runtimeMessage(result.errorCode)
                ),
                result.snapshot
            )
        }
    }

    fun refreshLiveRecognitionSnapshot(current: WindowsDesktopUiState): WindowsDesktopUiState {
        val snapshot = getRecognitionControl().snapshot()
        return applyRuntimeSnapshot(current, snapshot)
    }

    fun resetGame(current: WindowsDesktopUiState): WindowsDesktopUiState {
        val accepted = getRecognitionControl().resetGame()
        // A rejected reset returns the state unchanged and reads no snapshot.
        if (!accepted) return current
        return applyRuntimeSnapshot(current, getRecognitionControl().snapshot())
    }

    fun openLogin(current: WindowsDesktopUiState): WindowsDesktopUiState {
        // Replaces auth with a fresh WindowsAuthUiState, discarding any earlier login state.
        return current.copy(
            auth = WindowsAuthUiState(),
            dialog = WindowsDesktopDialog.LOGIN
        )
    }

    suspend fun loadCaptureOffsetPreview(windowId: String): WindowsCaptureWindowOption? {
        return withContext(Dispatchers.IO) {
            // Prefer the runtime's preview when it belongs to the requested window.
            val snapshotPreview = getRecognitionControl().captureOffsetPreview()
            // windowId is non-null, so a null preview never matches and falls through. Ports that
            // do not implement WindowsCaptureWindowPreviewListPort yield null.
            if (snapshotPreview?.id == windowId) {
                return@withContext snapshotPreview
            }
            (captureWindowListPort as? WindowsCaptureWindowPreviewListPort)
                ?.loadCaptureWindowPreview(windowId)
        }
    }

}
