package com.velvitix.recognition.core.model

/** Metric event with its properties. */
data class RuntimeMetricEvent(
    val event: String,
    val properties: Map<String, Any?> = emptyMap(),
)
