/*
 * Pairs a label with its bounding box; data-class equality compares both.
 */
package com.velvitix.recognition.core.benchmark

data class RuntimeBenchmarkTruthCard(
    val label: String,
    val bbox: RuntimeBenchmarkBox,
)
