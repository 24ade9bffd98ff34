/*
 * Wraps one benchmark run's ordered candidate results and works out the passing subset and the
 * chosen candidate each time they are read.
 */
package com.velvitix.recognition.core.benchmark

/**
 * 基准测试得到的运行期候选排名。选中的运行期为首个无失败原因且质量检查通过的候选。
 */
data class CalibratedRuntimeRanking<RuntimeCandidate>(
    val benchmarkAssetId: String,
    val benchmarkSchemaVersion: Int,
    val source: String,
    val candidates: List<RuntimeBenchmarkCandidateResult<RuntimeCandidate>>,
    val createdAtMs: Long,
) {
    /**
     * Filtering keeps candidate order, so the first passing result becomes selected, which is null
     * when no result passes.
     */
    val passingCandidates: List<RuntimeBenchmarkCandidateResult<RuntimeCandidate>>
        get() = candidates.filter { result ->
            result.failureReason == null && result.quality.passed
        }

    val selected: RuntimeBenchmarkCandidateResult<RuntimeCandidate>?
        get() = passingCandidates.firstOrNull()
}
