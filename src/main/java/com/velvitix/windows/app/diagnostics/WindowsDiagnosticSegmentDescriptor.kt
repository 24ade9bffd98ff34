/*
 * Groups a diagnostic segment's session and segment ids, creation time and on-disk paths into one
 * value.
 */
package com.velvitix.windows.app.diagnostics

import java.nio.file.Path

/**
 * No field has a default, so every path must be supplied.
 */
data class WindowsDiagnosticSegmentDescriptor(
    val sessionId: String,
    val segmentId: String,
    val segmentDir: Path,
    val manifestPath: Path,
    val sessionPath: Path,
    val eventsPath: Path,
    val framesDir: Path,
    val modelInputsDir: Path,
    val videoDir: Path,
    val videoFile: Path,
    val createdAtMs: Long,
)
