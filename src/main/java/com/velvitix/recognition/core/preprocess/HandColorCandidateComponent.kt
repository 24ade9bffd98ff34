/*
 * Immutable record of one hand-colour candidate check: the candidate, adjacent white and merged
 * boxes, sample-point counts, and acceptance with an optional reject reason.
 */
package com.velvitix.recognition.core.preprocess

data class HandColorCandidateComponent(
    val ruleId: String,
    val candidateBox: PackedGeometryBox,
    val adjacentWhiteBox: PackedGeometryBox,
    val mergedInferenceBox: PackedGeometryBox,
    val hitPointCount: Int,
    val adjacencyGapSamplePoints: Int,
    val adjacencyPointCount: Int,
    val topOverflowSamplePoints: Int,
    val bottomOverflowSamplePoints: Int,
    val accepted: Boolean,
    val rejectReason: String?,
)
