/*
 * Holds one session segment's upload result; the object keys and error message default to null.
 */
package com.velvitix.windows.app.diagnostics

data class WindowsDiagnosticUploadOutcome(
    val sessionId: String,
    val segmentId: String,
    val success: Boolean,
    val bundleObjectKey: String? = null,
    val metadataObjectKey: String? = null,
    val errorMessage: String? = null
)
