/*
 * Carries a generic selection with its id, a ranking, a nullable phase, and source and
 * boundary-reason strings.
 */
package com.velvitix.recognition.core.model

data class BenchmarkRankingApplyRequest<SelectionT, RankingT, PhaseT>(
    val selection: SelectionT,
    val selectionId: String,
    val ranking: RankingT,
    val phase: PhaseT?,
    val source: String,
    val boundaryReason: String
)
