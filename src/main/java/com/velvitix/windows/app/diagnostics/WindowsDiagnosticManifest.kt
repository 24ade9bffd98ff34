/*
 * Records one diagnostic segment's state as an immutable value: identifiers, timestamps, counters,
 * upload attempts, last error and optional file and object names.
 */
package com.velvitix.windows.app.diagnostics

/**
 * Defaults describe a fresh segment: OPEN, unsealed, with no uploads, events or frames, and the
 * bundle not frozen.
 */
data class WindowsDiagnosticManifest(
    val schemaVersion: Int = 1,
    val sessionId: String,
    val segmentId: String,
    val createdAtMs: Long,
    val updatedAtMs: Long,
    val sealedAtMs: Long? = null,
    val state: WindowsDiagnosticSegmentState = WindowsDiagnosticSegmentState.OPEN,
    val uploadAttempts: Int = 0,
    val lastError: String? = null,
    val eventCount: Int = 0,
    val sampledFrameCount: Int = 0,
    val videoFileName: String? = null,
    val bundleFileName: String? = null,
    val bundleObjectKey: String? = null,
    val bundleFrozen: Boolean = false,
    val indexObjectKey: String? = null,
    val segmentReason: String? = null,
    val lastFrameAtMs: Long? = null,
)
