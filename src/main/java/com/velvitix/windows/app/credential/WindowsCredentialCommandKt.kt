/*
 * Reads the session token for set, masked when a console exists, otherwise one plain line from
 * standard input.
 */
@file:JvmName("WindowsCredentialCommandKt")

package com.velvitix.windows.app.credential

/**
 * 读取会话 token：有控制台时不回显读取，否则回退到标准输入。
 */
internal fun readDefaultSecret(): String? {
    val console = System.console()
    return if (console != null) {
        console.readPassword("session token: ")?.concatToString()
    } else {
        kotlin.io.readLine()
    }
}
