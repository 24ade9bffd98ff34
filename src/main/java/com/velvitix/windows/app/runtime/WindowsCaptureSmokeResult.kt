package com.velvitix.windows.app.runtime

/**
 * Windows 捕获 smoke 的结构化结果，避免把内部异常直接暴露到 run 接口。
 */
data class WindowsCaptureSmokeResult(
    val status: WindowsCaptureSmokeStatus,
    val message: String,
    val width: Int? = null,
    val height: Int? = null,
    val byteCount: Int? = null,
    val backend: String? = null,
    val strategy: String? = null,
    val semantics: String? = null,
    val degraded: Boolean = false,
    val recoveryCount: Int = 0,
)
