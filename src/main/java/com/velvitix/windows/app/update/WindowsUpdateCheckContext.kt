/*
 * Describes the installed build for an update check; arch defaults to x64.
 */
package com.velvitix.windows.app.update

data class WindowsUpdateCheckContext(
    val currentVersionCode: Long,
    val channel: String,
    val osBuild: Int,
    val arch: String = "x64",
)
