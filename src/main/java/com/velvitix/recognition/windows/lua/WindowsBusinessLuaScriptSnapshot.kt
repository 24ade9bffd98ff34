/*
 * Carries a Lua script's source text and name, with an optional version and checksum.
 */
package com.velvitix.recognition.windows.lua

data class WindowsBusinessLuaScriptSnapshot(
    val source: String,
    val sourceName: String,
    val version: String? = null,
    val checksum: String? = null
)
