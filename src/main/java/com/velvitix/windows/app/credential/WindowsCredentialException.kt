package com.velvitix.windows.app.credential

/**
 * Windows 会话凭据访问失败。
 */
internal class WindowsCredentialException(
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
