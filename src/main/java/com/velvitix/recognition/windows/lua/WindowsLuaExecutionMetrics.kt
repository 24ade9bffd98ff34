/*
 * Holds the outcome and per-phase timings of one Lua script run, from VM preparation to cleanup,
 * and toDiagnosticMap flattens them into a string-keyed map.
 */
package com.velvitix.recognition.windows.lua

data class WindowsLuaExecutionMetrics(
    val success: Boolean,
    val failureReason: String?,
    val totalMs: Long,
    val ensureVmMs: Long,
    val setupMs: Long,
    val pushInputMs: Long,
    val pcallMs: Long,
    val pullOutputMs: Long,
    val cleanupMs: Long,
    val vmRecreated: Boolean,
    val runtimeResetReason: String?,
    val outputType: String?
) {
    fun toDiagnosticMap(): Map<String, Any> {
        // Nullable fields are left out of the map rather than stored as null, so consumers must
        // treat a missing key as absent.
        return buildMap {
            put("success", success)
            failureReason?.let { put("failureReason", it) }
            put("totalMs", totalMs)
            put("ensureVmMs", ensureVmMs)
            put("setupMs", setupMs)
            put("pushInputMs", pushInputMs)
            put("pcallMs", pcallMs)
            put("pullOutputMs", pullOutputMs)
            put("cleanupMs", cleanupMs)
            put("vmRecreated", vmRecreated)
            runtimeResetReason?.let { put("runtimeResetReason", it) }
            outputType?.let { put("outputType", it) }
        }
    }
}
