/*
 * Turns a start-failure error code into help text and the two recovery actions the UI may offer.
 * It also formats the desktop state's start-failure fields into a plain-text report for the
 * clipboard. The presentation depends only on the code, while the report reads the state plus
 * caller-supplied app and system versions.
 */
package com.velvitix.windows.app.ui.state

private val WINDOW_RELATED_START_ERRORS = setOf(
    "CAPTURE_BACKEND_UNAVAILABLE",
    "WINDOW_NOT_FOUND",
    "WINDOW_NOT_CAPTURABLE",
    "WINDOW_OCCLUDED",
    "WINDOW_MINIMIZED",
    "WGC_UNSUPPORTED",
    "CAPTURE_START_FAILED",
    "FRAME_TIMEOUT",
)

fun startFailurePresentation(errorCode: String?): WindowsStartFailurePresentation {
    // A null code is not in the set, so it falls through to the generic fallback text.
    val windowRelated = errorCode in WINDOW_RELATED_START_ERRORS
    return WindowsStartFailurePresentation(
        helpText = when {
            // Both codes are also in the window set, so these branches must stay above
            // windowRelated to keep their own text.
            errorCode == "WINDOW_OCCLUDED" -> "当前正在使用兼容捕获。请移开覆盖游戏的窗口，记牌器悬浮窗也不要压住游戏画面。"
            errorCode == "WINDOW_MINIMIZED" -> "程序会自动尝试恢复游戏；如果仍失败，请先在任务栏打开游戏，再点击重试。"
            windowRelated -> "建议重新选择游戏窗口；如果仍失败，请关闭并重新打开游戏后重试。"
            errorCode in setOf("NATIVE_LIBRARY_MISSING", "MODEL_LOAD_FAILED") -> "建议安装最新版本后重试；如果仍失败，请联系客服并提供问题编号。"
            else -> "请重新尝试；如果仍失败，请联系客服并提供问题编号。"
        },
        canRetryAfterShowingWindow = errorCode == "WINDOW_OCCLUDED" || errorCode == "WINDOW_MINIMIZED",
        canReselectWindow = windowRelated,
    )
}

fun WindowsDesktopUiState.startFailureClipboardText(
    appVersion: String,
    systemVersion: String,
): String {
    // If no window matches the selected id, the target window and process lines are left out.
    val selectedCaptureWindow = captureWindows.find { it.id == selectedCaptureWindowId }
    // Entries are joined with CRLF line breaks.
    return buildList {
        add("AI扑克记牌器开始记牌错误信息")
        // Null or blank values are skipped, so no label appears with an empty value.
        startAttemptId?.takeIf(String::isNotBlank)?.let { add("问题编号：$it") }
        startErrorCode?.takeIf(String::isNotBlank)?.let { add("错误代码：$it") }
        startMessage?.takeIf(String::isNotBlank)?.let { add("用户提示：$it") }
        startErrorDetail?.takeIf(String::isNotBlank)?.let { add("技术详情：$it") }
        add("应用版本：$appVersion")
        add("系统版本：$systemVersion")
        aiRecordState.selectedGamePlatform.takeIf(String::isNotBlank)?.let { add("游戏平台：$it") }
        aiRecordState.effectiveGameMode.takeIf(String::isNotBlank)?.let { add("玩法：$it") }
        add("玩家人数：${aiRecordState.selectedPlayerCount}")
        add("牌副数：${aiRecordState.selectedDeckCount}")
        selectedCaptureWindow?.title?.takeIf(String::isNotBlank)?.let { add("目标窗口：$it") }
        selectedCaptureWindow?.processName?.takeIf(String::isNotBlank)?.let { add("目标进程：$it") }
    }.joinToString(separator = "\r\n")
}
