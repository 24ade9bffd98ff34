package com.velvitix.recognition.core.model

/** Diagnostics event with its properties. */
data class RuntimeDiagnosticsEvent(
    val event: String,
    val properties: Map<String, Any?> = emptyMap(),
)
