/*
 * Reports whether a Lua compile succeeded, with an optional failure reason and a metrics map.
 */
package com.velvitix.recognition.windows.lua

data class WindowsLuaCompileResult(
    val success: Boolean,
    val failureReason: String? = null,
    val metrics: Map<String, Any> = emptyMap()
)
