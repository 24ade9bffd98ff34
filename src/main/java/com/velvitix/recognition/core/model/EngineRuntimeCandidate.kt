/*
 * Wraps one ModelRuntimeCandidateDescriptor as an engine runtime candidate.
 */
package com.velvitix.recognition.core.model

data class EngineRuntimeCandidate(
    val descriptor: ModelRuntimeCandidateDescriptor
)
