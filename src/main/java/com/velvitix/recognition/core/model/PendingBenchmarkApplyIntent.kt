/*
 * Pending benchmark selection with its id and ranking, an optional phase, source, blocked reason
 * and creation time in milliseconds.
 */
package com.velvitix.recognition.core.model

data class PendingBenchmarkApplyIntent<SelectionT, RankingT, PhaseT>(
    val selection: SelectionT,
    val selectionId: String,
    val ranking: RankingT,
    val phase: PhaseT?,
    val source: String,
    val blockedReason: String,
    val createdAtMillis: Long,
)
