/*
 * Starts a recording attempt through the controller and reports it to analytics. A runtime
 * exception becomes a FAILED state with its own failure event, while cancellation propagates. The
 * result is published, the main window is restored on failure, and a result event is sent unless
 * one was already sent. The in-flight flag is cleared in every case.
 */
package com.velvitix.windows.app.ui

import androidx.compose.runtime.MutableState
import com.velvitix.windows.app.analytics.WindowsAnalytics
import com.velvitix.windows.app.ui.controller.WindowsDesktopUiController
import com.velvitix.windows.app.ui.state.WindowsCaptureWindowUiState
import com.velvitix.windows.app.ui.state.WindowsDesktopUiState
import com.velvitix.windows.app.ui.state.WindowsRecordingState
import java.awt.Window
import java.util.concurrent.CancellationException

internal suspend fun startRecordingTracked(
    attemptId: String,
    selectedWindow: WindowsCaptureWindowUiState?,
    requested: WindowsDesktopUiState,
    analytics: WindowsAnalytics,
    controller: WindowsDesktopUiController,
    startedAtMs: Long,
    starting: WindowsDesktopUiState,
    uiState: MutableState<WindowsDesktopUiState>,
    window: Window,
    startInFlight: MutableState<Boolean>
) {
    try {
        val attemptProps = mapOf(
            "attempt_id" to attemptId,
            "window_process" to selectedWindow?.processName,
            "game_name" to requested.aiRecordState.selectedGamePlatform,
            "game_mode" to requested.aiRecordState.effectiveGameMode,
            "player_count" to requested.aiRecordState.selectedPlayerCount,
            "deck_count" to requested.aiRecordState.selectedDeckCount,
        )
        // Both events share the same attempt properties, so the attempt id links them to the later
        // result event.
        analytics.track("Home_StartTracking", attemptProps)
        analytics.track("Recorder_ScreenCapture_Start_Attempt", attemptProps)
        val next = try {
            controller.startRecording(requested, attemptId)
        } catch (error: CancellationException) {
            // Rethrows cancellation so that coroutine cancellation is not turned into a failed
            // start.
            throw error
        } catch (error: RuntimeException) {
            // The failure is reported here, so the result tracking below skips this error code
            analytics.track(
                "Recorder_ScreenCapture_Start_Failed",
                attemptProps + mapOf(
                    "result" to "failed",
                    "error_code" to "UI_START_EXCEPTION",
                    "error_type" to error::class.java.simpleName,
                    "elapsed_ms" to System.currentTimeMillis() - startedAtMs,
                )
            )
            // Builds the failed state from the starting snapshot, with the exception's class and
            // message as the detail.
            starting.copy(
                recordingState = WindowsRecordingState.FAILED,
                startMessage = "识别运行异常，请稍后重试",
                startErrorCode = "UI_START_EXCEPTION",
                startErrorDetail = error.javaClass.name + ": " + error.message.orEmpty(),
            )
        }
        uiState.value = next
        if (next.recordingState == WindowsRecordingState.FAILED) {
            restoreMainWindow(window)
        }
        // Skips the exception path, which already tracked its failure; any other outcome,
        // including a FAILED state from the controller, is reported here.
        if (next.startErrorCode != "UI_START_EXCEPTION") {
            // The event name is Success only for RUNNING; the result is the lowercased state name,
            // so RUNNING gives running.
            analytics.track(
                if (next.recordingState == WindowsRecordingState.RUNNING) "Recorder_ScreenCapture_Start_Success" else "Recorder_ScreenCapture_Start_Failed",
                attemptProps + mapOf(
                    "result" to next.recordingState.name.lowercase(),
                    "error_code" to next.startErrorCode,
                    "elapsed_ms" to System.currentTimeMillis() - startedAtMs,
                )
            )
        }
    } finally {
        // Clears the in-flight flag in every outcome, including cancellation.
        startInFlight.value = false
    }
}
