/*
 * Pairs a packing decision with its manifest; candidate summaries default to an empty list.
 */
package com.velvitix.recognition.core.preprocess

data class PackingPlanResult(
    val decision: PackingDecision,
    val manifest: PackingManifest,
    val candidateSummaries: List<PackingCandidateSummary> = emptyList()
)
