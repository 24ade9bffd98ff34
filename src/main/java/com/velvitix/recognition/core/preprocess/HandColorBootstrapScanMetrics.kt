/*
 * Immutable timing and count figures for one scan, with every field defaulting to zero so a bare
 * instance holds all zeros.
 */
package com.velvitix.recognition.core.preprocess

data class HandColorBootstrapScanMetrics(
    val colorBootstrapScanMs: Double = 0.0,
    val colorBootstrapRuleCount: Int = 0,
    val colorBootstrapSamplePointCount: Int = 0,
    val colorBootstrapMatchedRuleCount: Int = 0,
    val colorBootstrapCandidateComponentCount: Int = 0,
    val colorBootstrapMergedCandidateCount: Int = 0,
)
