package com.velvitix.recognition.core.model

/**
 * Represents one idle-boundary observation.
 */
data class IdleBoundary(
    val reason: String,
    val nowMillis: Long
)
