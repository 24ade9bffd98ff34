/*
 * Holds one named trace event with optional metadata, empty by default.
 */
package com.velvitix.recognition.core.model

data class RuntimeTraceEvent(
    val event: String,
    val metadata: Map<String, Any?> = emptyMap()
)
