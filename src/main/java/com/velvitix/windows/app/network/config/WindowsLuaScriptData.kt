/*
 * Script payload text with its version and checksum; every field defaults to an empty string.
 */
package com.velvitix.windows.app.network.config

data class WindowsLuaScriptData(
    val encrypted: String = "",
    val version: String = "",
    val checksum: String = "",
)
