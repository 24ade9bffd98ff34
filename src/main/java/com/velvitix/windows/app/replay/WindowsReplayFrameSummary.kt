/*
 * Records one replayed frame's recognized labels and count, with optional route, plan, coordinate
 * space, detections, display data and error code.
 */
package com.velvitix.windows.app.replay

data class WindowsReplayFrameSummary(
    val sourceId: String,
    val labels: List<String>,
    val recognizedCount: Int,
    val routeKey: String? = null,
    val planType: String? = null,
    val coordinateSpace: String? = null,
    val detections: List<WindowsReplayDetectionSummary> = emptyList(),
    val display: Map<String, Any?> = emptyMap(),
    val postprocessErrorCode: String? = null
)
