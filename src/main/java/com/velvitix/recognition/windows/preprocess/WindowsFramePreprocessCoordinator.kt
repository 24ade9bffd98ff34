package com.velvitix.recognition.windows.preprocess

import com.velvitix.recognition.core.diagnostics.RoutePreprocessConfigDiagnostics
import com.velvitix.recognition.core.preprocess.HandConnectedFastScanPolicy
import com.velvitix.recognition.core.preprocess.NativePreprocessConfig
import com.velvitix.recognition.core.preprocess.SpecialAreaOwnershipPolicy

// 出牌区域类型。
internal val PLAYED_CARD_AREA_TYPES = setOf(
    "dealer",
    "previous",
    "next",
    "opposite",
    "left1",
    "left2",
    "right1",
    "right2"
)

internal const val ROUTE_PREPROCESS_KEY = "_routePreprocess"
internal const val ROUTE_PREPROCESS_CONFIG_KEY = "_routePreprocessConfig"
internal const val ROUTE_PREPROCESS_LUA_KEY = "_routePreprocessLua"
internal const val ROUTE_LUA_DECISION_KEY = "_routeLuaDecision"
internal const val ROUTE_SPECIAL_AREA_SCAN_KEY = "_routeSpecialAreaScan"
internal const val ROUTE_HAND_SCAN_KEY = "_routeHandScan"
internal const val ROUTE_PLAN_KEY = "_routePlan"

/**
 * sampleDensityMode and sampleMaxLongSidePoints are fixed here, so diagnostics report these
 * constants rather than values from the config.
 */
internal fun NativePreprocessConfig.toRouteDiagnostics(): RoutePreprocessConfigDiagnostics {
    return RoutePreprocessConfigDiagnostics(
        legacySampleDensity = legacySampleDensity,
        sampleDensityMode = "fixed_long_side_points",
        sampleLongSidePoints = sampleLongSidePoints,
        sampleMaxLongSidePoints = 1280,
        holdSeconds = holdSeconds,
        suppressionPropagationSeconds = suppressionPropagationSeconds,
        cooldownSeconds = cooldownSeconds,
        minRegionAreaPx = minRegionAreaPx,
        minRegionSamplePoints = minRegionSamplePoints,
        stableMinSupportRatio = stableMinSupportRatio,
        regionConfirmFrames = regionConfirmFrames,
        horizontalMergeGapSamplePoints = horizontalMergeGapSamplePoints,
        maxTracks = maxTracks,
        missingGraceFrames = missingGraceFrames,
        trackTtlFrames = trackTtlFrames,
        excludedRects = excludedRects,
        activeColorRules = activeColorRules,
        evidenceEnabled = evidenceEnabled,
        evidenceMinPoints = evidenceMinPoints,
        evidenceApplyToHand = evidenceApplyToHand,
        effectiveEvidenceColorRules = effectiveEvidenceColorRules,
        negativeUiRingRules = negativeUiRingRules,
        activeColorRuleResolution = activeColorRuleResolution
    )
}

/**
 * Yields one map per area stat, in the order of ownership.areaStats; no stats gives an empty list.
 */
internal fun specialAreaScanPayload(
    ownership: SpecialAreaOwnershipPolicy.Result,
    handConnected: HandConnectedFastScanPolicy.Decision
): List<Map<String, Any?>> {
    // Only the "dealer_hand" entry carries the hand-connected decision, and its fast-scan flag is
    // true only when forceDealerHandScan is set. Every other area gets false, null, empty lists or
    // 0, so all maps share the same keys.
    return ownership.areaStats.map { stat ->
        val isDealerHand = stat.areaType == "dealer_hand"
        // A linked map keeps insertion order, so anything iterating it sees fields in the order
        // written here.
        linkedMapOf(
            "areaType" to stat.areaType,
            "source" to stat.source,
            "triggered" to stat.triggered,
            "reason" to stat.reason,
            "includeInInference" to stat.includeInInference,
            "gateReason" to stat.gateReason,
            "supportCount" to stat.supportCount,
            "baselineSupportCount" to stat.baselineSupportCount,
            "supportDelta" to stat.supportDelta,
            "fastScan" to stat.fastScan,
            "regionCount" to stat.regionCount,
            "durationMs" to stat.durationMs,
            "containedNormalDropped" to stat.containedNormalDropped,
            "intersectingNormalAssignedToSpecial" to
                stat.intersectingNormalAssignedToSpecial,
            "awaitingAck" to stat.awaitingAck,
            "attemptCount" to stat.attemptCount,
            "firstAttemptTimestampMs" to stat.firstAttemptTimestampMs,
            "lastAttemptTimestampMs" to stat.lastAttemptTimestampMs,
            "lastAckTimestampMs" to stat.lastAckTimestampMs,
            "handConnectedFastScan" to (isDealerHand && handConnected.forceDealerHandScan),
            "handConnectedReason" to if (isDealerHand) handConnected.reason else null,
            "handConnectedAreaTypes" to
                if (isDealerHand) handConnected.connectedAreaTypes else emptyList<String>(),
            "handConnectedComponentIds" to
                if (isDealerHand) handConnected.connectedComponentIds else emptyList<Int>(),
            "handConnectedComponentCount" to
                if (isDealerHand) handConnected.connectedComponentCount else 0,
            "handConnectedHoldFrames" to
                if (isDealerHand) handConnected.remainingHoldFrames else 0,
            // 固定填 0.0。
            "handConnectedScanMs" to 0.0
        )
    }
}
