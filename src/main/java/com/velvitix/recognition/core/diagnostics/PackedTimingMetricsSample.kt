/*
 * Holds one timing sample of total, pack and clear durations in milliseconds, each defaulting to
 * zero.
 */
package com.velvitix.recognition.core.diagnostics

data class PackedTimingMetricsSample(
    val totalMs: Double = 0.0,
    val packMs: Double = 0.0,
    val clearMs: Double = 0.0,
)
