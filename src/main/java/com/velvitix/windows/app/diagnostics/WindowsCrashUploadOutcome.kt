/*
 * Records whether one crash report upload succeeded, with an optional object key or error text.
 */
package com.velvitix.windows.app.diagnostics

data class WindowsCrashUploadOutcome(
    val reportId: String,
    val success: Boolean,
    val bundleObjectKey: String? = null,
    val errorMessage: String? = null,
)
