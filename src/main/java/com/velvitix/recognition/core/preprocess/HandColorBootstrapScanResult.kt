/*
 * Immutable scan result bundling frame size, index, timestamp and observation id with the
 * candidates and metrics, and every field must be supplied.
 */
package com.velvitix.recognition.core.preprocess

data class HandColorBootstrapScanResult(
    val frameWidth: Int,
    val frameHeight: Int,
    val frameIndex: Long,
    val timestampMs: Long,
    val observationId: String,
    val candidates: List<HandColorCandidateComponent>,
    val metrics: HandColorBootstrapScanMetrics,
)
