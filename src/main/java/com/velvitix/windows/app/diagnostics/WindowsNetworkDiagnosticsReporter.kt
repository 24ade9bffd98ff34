/*
 * Turns network properties into a recognition diagnostics event, stamps it with the injected
 * clock, and passes it to the sink. Before that, it drops keys outside ALLOWED_FIELDS and values
 * that are not scalars.
 */
package com.velvitix.windows.app.diagnostics

import com.velvitix.recognition.core.diagnostics.RecognitionDiagnosticsEvent

/**
 * The clock defaults to wall-clock milliseconds. Passing another function fixes the timestamp of
 * every event.
 */
class WindowsNetworkDiagnosticsReporter(
    private val sink: (RecognitionDiagnosticsEvent) -> Unit,
    private val clockMs: () -> Long = { System.currentTimeMillis() },
) {
    /**
     * Sends a network diagnostics event to the sink, keeping only allowed fields with scalar values.
     *
     * @param name the event name.
     * @param properties the event properties.
     */
    fun report(name: String, properties: Map<String, Any?>) {
        // Keys are filtered first, then values. For example, {"http_code": 200, "headers": {...},
        // "elapsed_ms": listOf(1)} becomes {"http_code": 200}.
        sink(
            RecognitionDiagnosticsEvent(
                name,
                clockMs(),
                properties.filterKeys { it in ALLOWED_FIELDS }
                    .filterValues { isSafeScalar(it) },
            ),
        )
    }

    private fun isSafeScalar(value: Any?): Boolean = when (value) {
        // Null counts as scalar, so an allowed key with a null value is kept.
        null, is String, is Number, is Boolean -> true
        else -> false
    }

    companion object {
        val ALLOWED_FIELDS = setOf(
            "environment",
            "request_path",
            "http_code",
            "business_code",
            "elapsed_ms",
            "result_category",
            "response_data_shape",
            "protocol_error_code",
            "device_id_present",
            "membership_tier",
            "membership_status",
            "membership_source",
        )
    }
}
