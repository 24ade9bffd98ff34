/*
 * Records the outcome of one special-area scan: its request, optional frame, timing,
 * acknowledgement attempt bookkeeping and support counts.
 */
package com.velvitix.recognition.core.preprocess

/**
 * The defaults copy triggered into includeInInference and reason into gateReason. supportCount
 * adds up samplePointCount over the result's regions, so a null result gives 0 and regions of 3
 * and 5 points give 8.
 */
data class SpecialAreaOwnershipScan(
    val request: SpecialAreaRequest,
    val triggered: Boolean,
    val result: PreprocessFrame?,
    val reason: String,
    val durationMs: Long,
    val awaitingAck: Boolean = false,
    val attemptCount: Int = 0,
    val firstAttemptTimestampMs: Long? = null,
    val lastAttemptTimestampMs: Long? = null,
    val lastAckTimestampMs: Long? = null,
    val includeInInference: Boolean = triggered,
    val gateReason: String = reason,
    val supportCount: Int = result?.regions.orEmpty().sumOf { it.samplePointCount },
    val baselineSupportCount: Int? = null,
    val supportDelta: Int? = null,
    val fastScan: Boolean = false
)
