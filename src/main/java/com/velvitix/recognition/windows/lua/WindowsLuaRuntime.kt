/*
 * Declares a Lua runtime that compiles source into a bytecode cache, executes it with a map of
 * inputs, and reports failure-based disabling and execution metrics.
 */
package com.velvitix.recognition.windows.lua

interface WindowsLuaRuntime {
    fun compileAndCache(source: String): WindowsLuaCompileResult

    fun execute(input: Map<String, Any?>): WindowsLuaExecutionResult

    /**
     * The default returns an unsuccessful result with a fixed reason, so only implementations that
     * override it run named functions.
     */
    fun executeFunction(
        functionName: String,
        input: Map<String, Any?>
    ): WindowsLuaValueExecutionResult {
        return WindowsLuaValueExecutionResult(
            success = false,
            failureReason = "function_execution_unsupported"
        )
    }

    fun resetFailureCount()

    fun resetRuntime(reason: String = "manual_reset")

    fun lastExecutionMetricsSnapshot(): WindowsLuaExecutionMetrics?

    fun isDisabledByFailure(): Boolean

    val hasBytecodeCache: Boolean

    fun clearBytecodeCache()
}
