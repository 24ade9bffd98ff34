/*
 * Collects one frame's diagnostic data for the route-packed pipeline and turns it into an ordered
 * map for reporting. The data class holds the frame's size and timing, its strategy identity, its
 * preprocessing and scan results, and the chosen plan and route. basePayload reads those fields
 * into a new map, adding the schema and pipeline labels.
 */
package com.velvitix.recognition.core.diagnostics

import com.velvitix.recognition.core.inference.ModelRouteKey

/**
 * Most collection fields default to empty, and several optional fields default to null, so callers
 * set only what the frame produced.
 */
data class RouteFrameDiagnosticContext(
    val frameIndex: Long,
    val timestampMs: Long,
    val frameWidth: Int,
    val frameHeight: Int,
    val pipelineStartedAtMs: Long,
    val executorQueuedAtMs: Long? = null,
    val executorStartedAtMs: Long? = null,
    val strategyId: String?,
    val strategyVersion: String?,
    val strategyContentDigest: String? = null,
    val preprocessFps: Int?,
    val preprocess: Map<String, Any?>,
    val preprocessConfig: Map<String, Any?>,
    val preprocessLua: Map<String, Any?>,
    val businessLua: Map<String, Any?> = emptyMap(),
    val handScan: Map<String, Any?> = emptyMap(),
    val specialAreaScan: List<Map<String, Any?>> = emptyList(),
    val colorBootstrap: Map<String, Any?> = emptyMap(),
    val luaDecision: Map<String, Any?>? = null,
    val plan: Map<String, Any?> = emptyMap(),
    val planType: String,
    val routeKey: ModelRouteKey? = null,
    val fallbackReason: String? = null,
) {
    /**
     * Builds a new LinkedHashMap on each call, so key order stays fixed and callers can add
     * entries. The region counts and areas, plus activeRegions, are read from the preprocess map
     * and are null when a key is missing. routeKey falls back to planType; for example, a null
     * routeKey with planType "full" writes "full". Nested maps are stored by reference, not
     * copied.
     */
    fun basePayload(): MutableMap<String, Any?> = linkedMapOf(
        "schemaVersion" to 1,
        "pipelineMode" to "route_packed_v1",
        "frameIndex" to frameIndex,
        "timestampMs" to timestampMs,
        "frameWidth" to frameWidth,
        "frameHeight" to frameHeight,
        "strategyId" to strategyId,
        "strategyVersion" to strategyVersion,
        "strategyContentDigest" to strategyContentDigest,
        "preprocessFps" to preprocessFps,
        "preprocess" to preprocess,
        "preprocessConfig" to preprocessConfig,
        "preprocessLua" to preprocessLua,
        "businessLua" to businessLua,
        "handScan" to handScan,
        "specialAreaScan" to specialAreaScan,
        "colorBootstrap" to colorBootstrap,
        "regionCount" to preprocess["regionCount"],
        "sumRegionArea" to preprocess["sumRegionArea"],
        "maxRegionArea" to preprocess["maxRegionArea"],
        "activeRegions" to preprocess["regions"],
        "luaDecision" to luaDecision,
        "plan" to plan,
        "planType" to planType,
        "routeKey" to (routeKey?.wireValue ?: planType),
        "fallbackReason" to fallbackReason,
    )
}
