/*
 * Like WindowsLuaExecutionResult, but output may be any single value.
 */
package com.velvitix.recognition.windows.lua

data class WindowsLuaValueExecutionResult(
    val success: Boolean,
    val output: Any? = null,
    val failureReason: String? = null,
    val metrics: Map<String, Any> = emptyMap()
)
