package com.velvitix.windows.app.ui.controller

import com.velvitix.windows.app.account.WindowsAccountOperationResult
import com.velvitix.windows.app.bootstrap.WindowsAppBootstrap
import com.velvitix.windows.app.runtime.WindowsCaptureWindowListErrorCode
import com.velvitix.windows.app.runtime.WindowsCaptureWindowListException
import com.velvitix.windows.app.runtime.WindowsLiveRecognitionErrorCode
import com.velvitix.windows.app.runtime.WindowsLiveRecognitionStartRequest
import com.velvitix.windows.app.ui.state.WindowsCaptureWindowUiState
import java.time.format.DateTimeFormatter
import kotlin.jvm.internal.Ref

internal class WindowsDesktopUiController(
    private val runtime: WindowsLiveShellRuntime = WindowsLiveShellRuntime(),
    private val captureWindowProvider: WindowsCaptureWindowProvider = defaultCaptureWindowProvider(),
    private val authControllerFactory: (TokenStore) -> AuthController? = AuthController.Companion::forEmbeddedDefaults,
) {
    private data class CaptureWindowState(
        val windows: List<WindowsCaptureWindowUiState>,
        val selectedId: String?,
        val errorMessage: String?,
    )

    // Maps a live recognition error code to the message shown to the user.
    private fun runtimeMessage(errorCode: WindowsLiveRecognitionErrorCode?): String =
        when (errorCode) {
            WindowsLiveRecognitionErrorCode.UNSUPPORTED_OS -> "当前系统版本过低，请升级至 Windows 7 SP1 64 位或更高版本"
            WindowsLiveRecognitionErrorCode.OS_VERSION_UNAVAILABLE,
            WindowsLiveRecognitionErrorCode.CAPTURE_BACKEND_UNAVAILABLE,
            WindowsLiveRecognitionErrorCode.WINDOW_ENUMERATION_FAILED,
            WindowsLiveRecognitionErrorCode.WGC_UNSUPPORTED -> "当前 Windows 版本暂不支持窗口捕获"
            WindowsLiveRecognitionErrorCode.ALREADY_RUNNING -> "记牌已在运行中"
            WindowsLiveRecognitionErrorCode.WINDOW_NOT_SELECTED -> "请选择要记牌的游戏窗口"
            WindowsLiveRecognitionErrorCode.WINDOW_NOT_FOUND -> "所选窗口已关闭，请重新选择"
            WindowsLiveRecognitionErrorCode.WINDOW_NOT_CAPTURABLE -> "该窗口暂不支持捕获，请尝试重新打开游戏窗口"
            WindowsLiveRecognitionErrorCode.WINDOW_OCCLUDED -> "游戏窗口被其他窗口遮挡，请保持游戏完整可见"
            WindowsLiveRecognitionErrorCode.WINDOW_MINIMIZED -> "游戏窗口仍处于最小化状态，请恢复游戏窗口后重试"
            WindowsLiveRecognitionErrorCode.NATIVE_LIBRARY_MISSING -> "记牌组件缺失，请重新安装客户端"
            WindowsLiveRecognitionErrorCode.CAPTURE_START_FAILED,
            WindowsLiveRecognitionErrorCode.NOT_RUNNING -> "无法读取所选游戏窗口，请重新选择窗口后再试"
            WindowsLiveRecognitionErrorCode.FRAME_TIMEOUT -> "暂时没有读取到游戏画面，请确认窗口未最小化"
            WindowsLiveRecognitionErrorCode.MODEL_LOAD_FAILED -> "识别模型加载失败，请重新安装客户端"
            WindowsLiveRecognitionErrorCode.PIPELINE_FAILED,
            WindowsLiveRecognitionErrorCode.STOP_FAILED -> "识别运行异常，请稍后重试"
            /**
             * A missing code gets the same generic read-failure text as CAPTURE_START_FAILED and
             * NOT_RUNNING.
             */
            null -> "无法读取所选游戏窗口，请重新选择窗口后再试"
        }

    // Prepares the Lua bundle and discards the result.
    private suspend fun WindowsAppBootstrap.awaitLuaBundle(request: WindowsLiveRecognitionStartRequest) {
        prepareLuaBundleIfNeeded(request)
    }

    private fun captureWindowErrorMessage(error: RuntimeException): String =
        when ((error as? WindowsCaptureWindowListException)?.code) {
            // Keep this text the same as the UNSUPPORTED_OS message in runtimeMessage so both
            // paths read alike.
            WindowsCaptureWindowListErrorCode.UNSUPPORTED_OS -> "当前系统版本过低，请升级至 Windows 7 SP1 64 位或更高版本"
            WindowsCaptureWindowListErrorCode.OS_VERSION_UNAVAILABLE -> "无法识别当前 Windows 版本，请检查系统组件后重试"
            else -> "当前系统无法使用窗口捕获，请检查系统组件后重试"
        }

    private companion object {
        /**
         * Date only, year-month-day, with no time of day.
         */
        val MEMBERSHIP_TIME_FORMATTER: DateTimeFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd")
    }
}

private fun storeSubmitLoginResult(
    value: Ref.ObjectRef<WindowsAccountOperationResult?>,
    result: WindowsAccountOperationResult,
) {
    // Writes into the shared reference so the caller can read the result after the callback
    // returns; a later call overwrites it.
    value.element = result
}

/**
 * No-op handler; the result is dropped.
 */
private fun onAuthControllerResult(result: WindowsAccountOperationResult): Unit = Unit

private fun ignoreCallback2(name: String, values: Map<*, *>): Unit = Unit
