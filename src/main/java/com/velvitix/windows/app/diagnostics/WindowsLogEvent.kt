/*
 * Log record serialized as one JSON line by WindowsDiagnosticsFileReporter; properties and
 * exception fields are optional.
 */
package com.velvitix.windows.app.diagnostics

data class WindowsLogEvent(
    val timestampMs: Long,
    val level: WindowsLogLevel,
    val name: String,
    val category: String,
    val properties: Map<String, String> = emptyMap(),
    val exceptionType: String? = null,
    val exceptionMessage: String? = null,
    val stackTrace: String? = null,
)
