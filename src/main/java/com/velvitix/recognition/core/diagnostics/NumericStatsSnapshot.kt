/*
 * Holds one summary of a numeric window, all zero by default. asMap exposes each field under its
 * property name, keeping its Long or Double value.
 */
package com.velvitix.recognition.core.diagnostics

data class NumericStatsSnapshot(
    val count: Long = 0L,
    val avg: Double = 0.0,
    val min: Double = 0.0,
    val p50: Double = 0.0,
    val p90: Double = 0.0,
    val max: Double = 0.0
) {
    fun asMap(): Map<String, Any> = mapOf(
        "count" to count,
        "avg" to avg,
        "min" to min,
        "p50" to p50,
        "p90" to p90,
        "max" to max
    )
}
