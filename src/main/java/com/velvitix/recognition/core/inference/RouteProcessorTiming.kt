/*
 * Carries a route processor's timing in milliseconds; only the body time is required, and
 * toPayload flattens it to a map.
 */
package com.velvitix.recognition.core.inference

data class RouteProcessorTiming(
    val routeProcessorBodyMs: Long,
    val detectorTotalMs: Long? = null,
    val detectorInferenceMs: Long? = null,
    val preprocessMs: Long? = null,
    val postprocessMs: Long? = null,
    val processorInstanceId: String? = null
) {
    fun toPayload(): Map<String, Any?> {
        // Keeps key order and drops nulls, so setting only routeProcessorBodyMs gives a one-entry
        // map.
        return linkedMapOf(
            "routeProcessorBodyMs" to routeProcessorBodyMs,
            "detectorTotalMs" to detectorTotalMs,
            "detectorInferenceMs" to detectorInferenceMs,
            "preprocessMs" to preprocessMs,
            "postprocessMs" to postprocessMs,
            "processorInstanceId" to processorInstanceId
        ).filterValues { it != null }
    }
}
