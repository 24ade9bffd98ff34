/*
 * Models a closed set of wakeup recommendations, each a distinct subtype carrying a reason, so a
 * `when` over them can be exhaustive without an else branch.
 */
package com.velvitix.recognition.core.model

sealed class RuntimeWakeupRecommendation {
    /**
     * Every subtype must supply this reason.
     */
    abstract val reason: String

    data class ResumeSelectionCompletionIfIdle(
        override val reason: String
    ) : RuntimeWakeupRecommendation()

    data class TryConsumePendingBenchmarkApply(
        override val reason: String
    ) : RuntimeWakeupRecommendation()

    data class ResumePendingForceReloadIfIdle(
        override val reason: String
    ) : RuntimeWakeupRecommendation()

    data class ScheduleRuntimeBenchmarkIfIdle(
        override val reason: String
    ) : RuntimeWakeupRecommendation()
}
