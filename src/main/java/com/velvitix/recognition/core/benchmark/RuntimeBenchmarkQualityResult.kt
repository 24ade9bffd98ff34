/*
 * Outcome of one quality evaluation: pass flag, rates and match counts.
 */
package com.velvitix.recognition.core.benchmark

data class RuntimeBenchmarkQualityResult(
    val passed: Boolean,
    val recall: Double,
    val precision: Double,
    val matchedCount: Int,
    val missingCount: Int,
    val extraCount: Int,
)
