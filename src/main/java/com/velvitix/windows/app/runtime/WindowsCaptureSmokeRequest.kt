package com.velvitix.windows.app.runtime

/**
 * Windows 捕获 smoke 的请求：捕获首个可捕获窗口，或捕获指定窗口。
 */
data class WindowsCaptureSmokeRequest(
    val firstCapturable: Boolean,
    val windowId: String?,
)
