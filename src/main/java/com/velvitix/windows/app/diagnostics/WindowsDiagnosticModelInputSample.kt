/*
 * Describes one sampled image file: its path, MIME type, pixel and byte size, frame index and
 * route key.
 */
package com.velvitix.windows.app.diagnostics

data class WindowsDiagnosticModelInputSample(
    val fileName: String,
    val relativePath: String,
    val mimeType: String,
    val imageWidth: Int,
    val imageHeight: Int,
    val sizeBytes: Long,
    val frameIndex: Long,
    val routeKey: String,
)
