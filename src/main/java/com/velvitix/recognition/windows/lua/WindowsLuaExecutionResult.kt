/*
 * Outcome of one Lua execution, carrying map output, a failure reason and metrics.
 */
package com.velvitix.recognition.windows.lua

data class WindowsLuaExecutionResult(
    val success: Boolean,
    val output: Map<String, Any>? = null,
    val failureReason: String? = null,
    val metrics: Map<String, Any> = emptyMap()
)
