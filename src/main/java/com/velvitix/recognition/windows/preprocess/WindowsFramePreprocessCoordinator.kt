/*
 * Turns each captured frame into an execution plan for recognition: it masks blocked areas, runs
 * active-region preprocessing, dealer-hand and showcard special-area scans and hand color
 * bootstrapping, then lets the Lua engine choose between dropping the frame, no active region, a
 * full-frame fallback or a packed canvas. Every plan carries a shared diagnostics map plus entries
 * for its own route. After recognition, acknowledge feeds results back to the special-area scanner
 * and the bootstrap engine. Cross-frame state is cleared by reset and partly by
 * onFrameGeometryChanged.
 */
package com.velvitix.recognition.windows.preprocess

import com.velvitix.recognition.core.diagnostics.RouteDiagnosticPayloads
import com.velvitix.recognition.core.diagnostics.RouteLuaDecisionDiagnostics
import com.velvitix.recognition.core.diagnostics.RoutePreprocessConfigDiagnostics
import com.velvitix.recognition.core.diagnostics.RoutePreprocessDiagnosticMetrics
import com.velvitix.recognition.core.diagnostics.RoutePreprocessLuaSourceDiagnostics
import com.velvitix.recognition.core.inference.ModelRouteKey
import com.velvitix.recognition.core.inference.RecognizedCardModel
import com.velvitix.recognition.core.lua.RecognitionObservationMetadata
import com.velvitix.recognition.core.preprocess.ActiveColorRuleEngine
import com.velvitix.recognition.core.preprocess.ActiveRegionAreaTypes
import com.velvitix.recognition.core.preprocess.CanonicalPackingFrame
import com.velvitix.recognition.core.preprocess.CardSuitRecognitionConfig
import com.velvitix.recognition.core.preprocess.HandColorBootstrapEngine
import com.velvitix.recognition.core.preprocess.HandColorBootstrapScanConfig
import com.velvitix.recognition.core.preprocess.HandConnectedFastScanPolicy
import com.velvitix.recognition.core.preprocess.NativePreprocessConfig
import com.velvitix.recognition.core.preprocess.NormalizedAreaRect
import com.velvitix.recognition.core.preprocess.ObservationAreaCoverage
import com.velvitix.recognition.core.preprocess.PackedGeometryBox
import com.velvitix.recognition.core.preprocess.PackedGeometryManifest
import com.velvitix.recognition.core.preprocess.PackedGeometryTile
import com.velvitix.recognition.core.preprocess.PackedRegionPlanner
import com.velvitix.recognition.core.preprocess.PackingConfig
import com.velvitix.recognition.core.preprocess.PackingDecision
import com.velvitix.recognition.core.preprocess.PackingManifest
import com.velvitix.recognition.core.preprocess.PackingPlanResult
import com.velvitix.recognition.core.preprocess.PreprocessFrame
import com.velvitix.recognition.core.preprocess.PreprocessGameContext
import com.velvitix.recognition.core.preprocess.SpecialAreaObservationAck
import com.velvitix.recognition.core.preprocess.SpecialAreaOwnershipPolicy
import com.velvitix.recognition.core.preprocess.SpecialAreaPreprocessor
import com.velvitix.recognition.core.preprocess.SpecialAreaRequest
import com.velvitix.recognition.core.preprocess.WhiteComponentConnectionFrame
import com.velvitix.recognition.core.preprocess.withSpecialCardRule
import com.velvitix.recognition.windows.frame.FrameImage

import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

import kotlin.math.roundToInt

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

/**
 * Keys with a leading underscore under which process stores structured payloads built by
 * RouteDiagnosticPayloads, next to the flat snake_case diagnostic entries.
 */
internal const val ROUTE_PREPROCESS_KEY = "_routePreprocess"
internal const val ROUTE_PREPROCESS_CONFIG_KEY = "_routePreprocessConfig"
internal const val ROUTE_PREPROCESS_LUA_KEY = "_routePreprocessLua"
internal const val ROUTE_LUA_DECISION_KEY = "_routeLuaDecision"
internal const val ROUTE_SPECIAL_AREA_SCAN_KEY = "_routeSpecialAreaScan"
internal const val ROUTE_HAND_SCAN_KEY = "_routeHandScan"
internal const val ROUTE_PLAN_KEY = "_routePlan"

/**
 * sampleMode and sampleDensityBaseLongSide are fixed here, so diagnostics report these
 * constants rather than values from the config.
 */
internal fun NativePreprocessConfig.toRouteDiagnostics(): RoutePreprocessConfigDiagnostics {
    // Every other field is copied as is; sampleDensity comes from legacySampleDensity.
    return RoutePreprocessConfigDiagnostics(
        sampleDensity = legacySampleDensity,
        sampleMode = "fixed_long_side_points",
        sampleLongSidePoints = sampleLongSidePoints,
        sampleDensityBaseLongSide = 1280,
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
 * Produces one ordered map per area stat of the ownership result. The hand-connected fields
 * describe the fast-scan decision only on the dealer_hand entry; every other area gets false,
 * null, empty lists and zeros, so a showcard entry never reports handConnectedFastScan as true
 * even when the policy forced a hand scan.
 */
internal fun specialAreaScanPayload(
    ownership: SpecialAreaOwnershipPolicy.Result,
    handConnected: HandConnectedFastScanPolicy.Decision
): List<Map<String, Any?>> {
    return ownership.areaStats.map { stat ->
        val isDealerHand = stat.areaType == "dealer_hand"
        // linkedMapOf keeps insertion order, so the payload lists keys in the order written here.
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

/**
 * specialRegionPreprocessor defaults to the same instance as preprocessor; reset,
 * onFrameGeometryChanged and close compare the two by identity so a shared instance is reset or
 * closed once. Only frameIndex, preprocessFps and cardSuitRecognitionConfig use atomic or volatile
 * access; the rest of the cross-frame state lives in plain fields and helper objects.
 */
class WindowsFramePreprocessCoordinator(
    private val gameContext: WindowsRecognitionGameContext,
    private val luaEngine: WindowsPreprocessLuaEngine,
    private val preprocessor: WindowsActiveRegionPreprocessor = WindowsActiveRegionPreprocessor(),
    private val specialRegionPreprocessor: WindowsActiveRegionPreprocessor = preprocessor,
    private val planner: PackedRegionPlanner = PackedRegionPlanner(),
    private val composer: WindowsPackedFrameComposer = WindowsPackedFrameComposer(),
    private val areaProvider: WindowsRecognitionAreaProvider = WindowsRecognitionAreaProvider.EMPTY,
    private val frameMasker: WindowsFrameAreaMasker = WindowsFrameAreaMasker(),
) : AutoCloseable {
    /**
     * process increments before use, so the first frame after creation or reset gets index 1.
     */
    private val frameIndex = AtomicLong(0L)
    /**
     * Volatile so currentPreprocessFps sees the latest value written by process or reset; floored
     * at 1, so a context rate of 0 or below reads as 1.
     */
    @Volatile
    private var preprocessFps = gameContext.preprocessFps.coerceAtLeast(1)
    /**
     * Replaced on every process call by the suit config from the Lua native params; reset restores
     * the compatibility defaults.
     */
    @Volatile
    private var cardSuitRecognitionConfig = CardSuitRecognitionConfig.compatibilityDefaults(gameContext.toCore())
    /**
     * Non-null only while process is inside the maybeDetect call; the detector lambda raises an
     * error if it runs outside that window.
     */
    private var activeSpecialFrame: FrameImage? = null
    private var activeSpecialConfig: NativePreprocessConfig? = null
    /**
     * Ids of universal candidate rules the bootstrap engine reported as activated, in insertion
     * order with duplicates ignored. reset clears them but onFrameGeometryChanged does not, so
     * activations survive a geometry change.
     */
    private val localActivatedRuleIds = LinkedHashSet<String>()
    /**
     * Keeps state between evaluate calls, as its decision reports remaining hold frames, so it is
     * reset with the other helpers.
     */
    private val handConnectedFastScanPolicy = HandConnectedFastScanPolicy()
    /**
     * The callback ignores its first argument and records each activated rule id.
     */
    private val handColorBootstrapEngine = HandColorBootstrapEngine(
        onRuleActivated = { _, ruleId ->
            localActivatedRuleIds.add(ruleId)
        },
    )

    // The scan callback only works while process() has published the active frame and config.
    private val specialAreaPreprocessor = SpecialAreaPreprocessor(
        detector = { index, _, request ->
            val frame = activeSpecialFrame ?: error("special area frame is not active")
            val config = activeSpecialConfig ?: error("special area config is not active")
            specialRegionPreprocessor.processSpecialArea(frame, index, config, request)
        },
    )

    /**
     * Gives the bootstrap engine the core context and a wall-clock detection time; reset and
     * onFrameGeometryChanged repeat this pair after resetting the engine.
     */
    init {
        handColorBootstrapEngine.setGameContext(gameContext.toCore())
        handColorBootstrapEngine.onGameDetected(System.currentTimeMillis())
    }

    /**
     * Order matters: color rules feed native preprocessing, special-area scans need the published
     * frame and config, the second rule resolution depends on the hand observation decision, and
     * ownership resolution precedes the Lua decision because Lua sees the merged regions. Outcomes
     * are checked in turn: unsupported plan type gives Dropped, no_active or no eligible region
     * gives NoActiveRegion, full_frame gives FullFrame, and otherwise packing chooses Packed or a
     * full-frame fallback.
     */
    fun process(frame: FrameImage): WindowsFrameExecutionPlan {
        val startedAtMs = System.currentTimeMillis()
        val context = gameContext.toCore()
        // Areas and block areas are resolved against this frame's width and height on every call.
        val areaSnapshot = areaProvider.resolve(gameContext, frame.width, frame.height)
        // All later steps, including the returned postprocessFrame, use the masked frame; the raw
        // frame only supplies the timestamp and the width and height, which the masked copy
        // shares.
        val preprocessFrame = frameMasker.mask(frame, areaSnapshot.blockAreas)
        val nativeConfig = luaEngine.resolveNativeParams(context)
        // Stored before any early return, so even a dropped frame updates
        // currentCardSuitRecognitionConfig.
        cardSuitRecognitionConfig = nativeConfig.cardSuitRecognition
        val colorRuleResolution = luaEngine.resolveColorRules(context).withSpecialCardRule(context)
        // Keeps only universal candidates whose id was activated locally; with no activations this
        // list is empty.
        val localUniversalRules = colorRuleResolution.universalCandidateRules.filter {
            localActivatedRuleIds.contains(it.id)
        }
        // This first resolution never forces observation; its globalActiveRules feed native
        // preprocessing and its candidateRules decide whether the hand may be observed.
        val activeColorRules = ActiveColorRuleEngine.resolve(
            ActiveColorRuleEngine.Input(
                context = context,
                luaResolution = colorRuleResolution,
                localActivatedRules = localUniversalRules,
                debugIgnoreKeywordRules = false,
                forceObservation = false,
                nowMs = frame.timestampMs,
            ),
        )
        // Block areas are both blacked out in the pixels and passed here as excludedRects.
        val nativeOptions = NativePreprocessConfig(
            stableMinSupportRatio = nativeConfig.stableMinSupportRatio,
            excludedRects = areaSnapshot.blockAreas,
            activeColorRules = activeColorRules.globalActiveRules,
            evidenceEnabled = colorRuleResolution.evidenceConfig.enabled,
            evidenceMinPoints = colorRuleResolution.evidenceConfig.minPoints,
            evidenceApplyToHand = colorRuleResolution.evidenceConfig.applyToHand,
            evidenceColorRules = colorRuleResolution.evidenceConfig.rules,
            negativeUiRingRules = colorRuleResolution.negativeUiRingRules,
            activeColorRuleResolution = colorRuleResolution,
        )
        val currentFrameIndex = frameIndex.incrementAndGet()
        val preprocess = preprocessor.process(preprocessFrame, currentFrameIndex, nativeOptions)
        val specialAreaRequests = buildSpecialAreaRequests(areaSnapshot)
        // Null without a dealerHand area, with a player count other than four, or with no adjacent
        // play area; the policy receives that null.
        val whiteConnections = detectHandWhiteComponentConnections(preprocess, areaSnapshot, context)
        val handFastScan = handConnectedFastScanPolicy.evaluate(
            whiteConnections = whiteConnections,
            gameMode = context.gameMode,
            playerCount = context.playerCount,
        )
        // A reason is passed only when the policy forces a dealer-hand scan and this frame
        // actually requests one; otherwise null.
        val forcedSpecialScanReason = handFastScan.reason.takeIf {
            handFastScan.forceDealerHandScan && specialAreaRequests.any { it.areaType == DEALER_HAND_AREA_TYPE }
        }
        // Published for the detector lambda and cleared in finally, so a throwing scan still
        // leaves both fields null and no later call reuses a stale frame.
        activeSpecialFrame = preprocessFrame
        activeSpecialConfig = nativeOptions
        val specialAreaScans = try {
            specialAreaPreprocessor.maybeDetect(
                frameIndex = currentFrameIndex,
                timestampMs = frame.timestampMs,
                requests = specialAreaRequests,
                forceDealerHandReason = forcedSpecialScanReason,
                gameContext = context,
            )
        } finally {
            activeSpecialFrame = null
            activeSpecialConfig = null
        }
        val handRequest = specialAreaRequests.firstOrNull { it.areaType == DEALER_HAND_AREA_TYPE }
        val handScan = specialAreaScans.firstOrNull { it.request.areaType == DEALER_HAND_AREA_TYPE }
        // Zero when there is no dealer-hand scan, the scan has no result, or it found no regions.
        val handRegionCount = handScan?.result?.regions?.size ?: 0
        // Observation is considered only with a hand area and at least one candidate rule;
        // otherwise a fixed decision with reason no_hand_or_candidate_rules is used, which
        // surfaces as hand_color_observation.
        val handColorObservation = if (handRequest != null && activeColorRules.candidateRules.isNotEmpty()) {
            handColorBootstrapEngine.shouldObserveHand(currentFrameIndex, frame.timestampMs, handRegionCount)
        } else {
            HandColorBootstrapEngine.ObserveDecision(false, "no_hand_or_candidate_rules")
        }
        // Filtered again rather than reusing localUniversalRules; the two lists differ only if the
        // activation callback added ids in between.
        val currentLocalUniversalRules = colorRuleResolution.universalCandidateRules.filter {
            localActivatedRuleIds.contains(it.id)
        }
        // The second resolution forces observation when the hand decision says observe; its
        // bootstrap flag, reason and candidateRules drive the color scan below.
        val activeColorRulesAfterHand = ActiveColorRuleEngine.resolve(
            ActiveColorRuleEngine.Input(
                context = context,
                luaResolution = colorRuleResolution,
                localActivatedRules = currentLocalUniversalRules,
                debugIgnoreKeywordRules = false,
                forceObservation = handColorObservation.observe,
                nowMs = frame.timestampMs,
            ),
        )
        // The bootstrap scan runs only when bootstrapping is enabled, the hand is observed and a
        // hand area exists; isGuandanLike is true only for the reason guandan_keyword_direct_only.
        // A null scan result, like each skipped case, leaves colorBootstrapRegions null.
        val colorBootstrapRegions = if (activeColorRulesAfterHand.bootstrapEnabled && handColorObservation.observe && handRequest != null) {
            preprocessor.detectHandColorCandidates(
                frameIndex = currentFrameIndex,
                timestampMs = frame.timestampMs,
                handArea = handRequest.area,
                config = HandColorBootstrapScanConfig(
                    enabled = true,
                    isGuandanLike = activeColorRulesAfterHand.bootstrapReason == "guandan_keyword_direct_only",
                    rules = activeColorRulesAfterHand.candidateRules,
                ),
            )?.let { scan -> handColorBootstrapEngine.buildBootstrapRegions(scan) }
        } else {
            null
        }
        // Non-empty bootstrap regions are appended to the dealer_hand scan's regions; if that scan
        // had no result, a copy of the main preprocess frame holding just the bootstrap regions is
        // used. That scan is marked triggered and its reason r becomes r+color_bootstrap. Other
        // scans pass through unchanged, and if no dealer_hand scan exists the bootstrap regions
        // are not added anywhere.
        val augmentedSpecialAreaScans = colorBootstrapRegions?.regions
            ?.takeIf { it.isNotEmpty() }
            ?.let { regions ->
                specialAreaScans.map { scan ->
                    if (scan.request.areaType != DEALER_HAND_AREA_TYPE) return@map scan
                    val mergedResult = scan.result?.let { it.copy(regions = it.regions + regions) }
                        ?: preprocess.copy(regions = regions)
                    scan.copy(
                        triggered = true,
                        result = mergedResult,
                        reason = "${scan.reason}+color_bootstrap",
                    )
                }
            }
            ?: specialAreaScans
        // Combines the main preprocess with the special-area scans; its preprocess is what acks,
        // the Lua decision and planning use from here on.
        val ownershipResolution = SpecialAreaOwnershipPolicy.resolve(preprocess, augmentedSpecialAreaScans, specialAreaRequests)
        val effectivePreprocess = ownershipResolution.preprocess
        val specialAreaAcks = buildSpecialAreaAcks(ownershipResolution)
        // This timing covers only the Lua decide call and is reported as the decision's
        // durationMs.
        val luaStartedAtMs = System.currentTimeMillis()
        val luaDecision = luaEngine.decide(effectivePreprocess, context)
        val luaDurationMs = System.currentTimeMillis() - luaStartedAtMs
        // Updated before plan selection, so every outcome, Dropped included, changes the rate
        // reported by currentPreprocessFps.
        preprocessFps = luaDecision.preprocessFps.coerceAtLeast(1)
        // With minRegionSamplePoints 6, a region of 5 points is excluded and one of 6 is kept; an
        // empty result forces NoActiveRegion below.
        val planInputRegions = effectivePreprocess.regions.filter { it.samplePointCount >= luaDecision.minRegionSamplePoints }
        // Measured from the start of process, so it includes masking, scans, bootstrap and the Lua
        // call but not packing or composing.
        val preprocessDurationMs = System.currentTimeMillis() - startedAtMs
        val specialAreaScan = specialAreaScanPayload(ownershipResolution, handFastScan)
        // Used as a pair: first is the loaded flag, also reported as artifactPresent, second is
        // the checksum.
        val preprocessLuaSnapshot = luaEngine.diagnosticsSnapshot()
        // Shared by every plan; each return adds its own entries with map plus, where right-hand
        // keys win, so plan_type and the plan payload are set per outcome.
        val baseDiagnostics = linkedMapOf<String, Any?>(
            "plan_type_requested" to luaDecision.planType,
            "preprocess_fps" to luaDecision.preprocessFps,
            "frame_index" to effectivePreprocess.frameIndex,
            "raw_region_count" to effectivePreprocess.rawRegionCount,
            "stable_region_count" to effectivePreprocess.stableRegionCount,
            "eligible_region_count" to planInputRegions.size,
            "sample_point_count" to effectivePreprocess.samplePointCount,
            "active_color_rule_source" to colorRuleResolution.source,
            "active_color_rule_count" to activeColorRules.globalActiveRules.size,
            "area_config_source" to areaSnapshot.source,
            "area_config_versions" to areaSnapshot.versions,
            "area_config" to areaSnapshot.diagnostics,
            "area_configs" to areaSnapshot.areas.mapValues { (_, rect) ->
                mapOf("x" to rect.x, "y" to rect.y, "width" to rect.width, "height" to rect.height)
            },
            "active_play_areas" to areaSnapshot.areas
                .filterKeys { it in PLAYED_CARD_AREA_TYPES }
                .values
                .map { rect ->
                    mapOf("x" to rect.x, "y" to rect.y, "width" to rect.width, "height" to rect.height)
                },
            "special_area_scan" to specialAreaScan,
            "hand_connected_fast_scan" to handFastScan.forceDealerHandScan,
            "hand_connected_reason" to handFastScan.reason,
            "hand_color_observation" to handColorObservation.reason,
            "hand_color_pending_rules" to (colorBootstrapRegions?.pendingRuleIds ?: emptyList<String>()),
            "preprocess_ms" to preprocessDurationMs,
            "card_suit_recognition_config" to mapOf(
                "source" to nativeConfig.cardSuitRecognition.source,
                "enabled" to nativeConfig.cardSuitRecognition.enabled,
                "wild_joker_enabled" to nativeConfig.cardSuitRecognition.wildJokerEnabled,
                "eagle_card_enabled" to nativeConfig.cardSuitRecognition.eagleCardEnabled,
                "dragon_card_enabled" to nativeConfig.cardSuitRecognition.dragonCardEnabled,
                "dealer_hand_scan_right" to nativeConfig.cardSuitRecognition.dealerHandScanRight,
                "max_mse_exclusive" to nativeConfig.cardSuitRecognition.maxMseExclusive,
                "boundary_expansion_enabled" to nativeConfig.cardSuitRecognition.boundaryExpansionEnabled,
            ),
            ROUTE_PREPROCESS_KEY to RouteDiagnosticPayloads.preprocessPayload(
                frame = effectivePreprocess,
                metrics = RoutePreprocessDiagnosticMetrics(
                    totalMs = preprocessDurationMs.toDouble(),
                    trackCount = effectivePreprocess.regions.mapNotNull { it.trackId }.distinct().size,
                    rawRegionCount = effectivePreprocess.rawRegionCount,
                    stableRegionCount = effectivePreprocess.stableRegionCount,
                    sampleCols = effectivePreprocess.sampleCols,
                    samplePointCount = effectivePreprocess.samplePointCount,
                    evidencePointCountTotal = effectivePreprocess.evidencePointCountTotal,
                    evidenceMaxPointCount = effectivePreprocess.evidenceMaxPointCount,
                ),
            ),
            ROUTE_PREPROCESS_CONFIG_KEY to RouteDiagnosticPayloads.preprocessConfigPayload(
                nativeOptions.toRouteDiagnostics(),
            ),
            ROUTE_PREPROCESS_LUA_KEY to RouteDiagnosticPayloads.preprocessLuaPayload(
                preprocessLuaSnapshot.let { info ->
                    RoutePreprocessLuaSourceDiagnostics(
                        loaded = info.first,
                        source = "windows_classpath",
                        id = "classpath:preprocess_lua_scripts/main.lua",
                        version = gameContext.strategyVersion,
                        checksum = info.second,
                        expectedId = null,
                        expectedChecksum = null,
                        artifactPresent = info.first,
                        artifactEncryptedPresent = false,
                        fallbackToBundled = false,
                    )
                },
            ),
            ROUTE_LUA_DECISION_KEY to RouteDiagnosticPayloads.luaDecisionPayload(
                RouteLuaDecisionDiagnostics(
                    planType = luaDecision.planType,
                    targetSize = luaDecision.targetSize,
                    minRegionAreaPx = luaDecision.minRegionAreaPx,
                    minRegionSamplePoints = luaDecision.minRegionSamplePoints,
                    stableMinSupportRatio = luaDecision.stableMinSupportRatio,
                    horizontalMergeGapSamplePoints = luaDecision.horizontalMergeGapSamplePoints,
                    maxRoiUpscale = luaDecision.maxRoiUpscale,
                    overlaySplit = luaDecision.overlaySplit,
                    durationMs = luaDurationMs,
                ),
            ),
            ROUTE_SPECIAL_AREA_SCAN_KEY to specialAreaScan,
            ROUTE_HAND_SCAN_KEY to specialAreaScan
                .firstOrNull { it["areaType"] == DEALER_HAND_AREA_TYPE }
                .orEmpty(),
        )
        // A plan type outside packed, full_frame and no_active drops the frame, with the type
        // embedded in the reason, so foo gives unsupported_preprocess_plan_foo.
        val unsupportedPlanType = luaDecision.planType !in SUPPORTED_PREPROCESS_PLAN_TYPES
        if (unsupportedPlanType) {
            return WindowsFrameExecutionPlan.Dropped(
                preprocess = effectivePreprocess,
                reason = "unsupported_preprocess_plan_${luaDecision.planType}",
                diagnostics = baseDiagnostics + mapOf(
                    "plan_type" to "dropped",
                    "drop_reason" to "unsupported_preprocess_plan",
                    "unsupported_plan_type" to luaDecision.planType,
                    ROUTE_PLAN_KEY to RouteDiagnosticPayloads.planPayload(
                        planType = "dropped",
                        requestedSize = luaDecision.targetSize,
                        fallbackReason = "unsupported_preprocess_plan",
                    ),
                ),
                postprocessFrame = preprocessFrame,
            )
        }
        // A full_frame or packed request with no eligible region also ends here, so the full-frame
        // path needs at least one region that passed the sample filter.
        val noActiveRegion = luaDecision.planType == "no_active" || planInputRegions.isEmpty()
        if (noActiveRegion) {
            return WindowsFrameExecutionPlan.NoActiveRegion(
                preprocess = effectivePreprocess,
                diagnostics = baseDiagnostics + mapOf(
                    "plan_type" to "no_active",
                    ROUTE_PLAN_KEY to RouteDiagnosticPayloads.planPayload(
                        planType = "no_active",
                        requestedSize = luaDecision.targetSize,
                    ),
                ),
                metadata = RecognitionObservationMetadata.noAreas("no_active"),
                postprocessFrame = preprocessFrame,
            )
        }
        // A null Lua target size falls back to 640; the canonical frame comes from the masked
        // frame's size.
        val packingConfig = PackingConfig(
            targetSize = luaDecision.targetSize ?: 640,
            maxScale = luaDecision.maxRoiUpscale,
            overlaySplit = luaDecision.overlaySplit,
            canonicalFrame = CanonicalPackingFrame.forSourceFrame(preprocessFrame.width, preprocessFrame.height),
        )
        // With padding 8, bbox (100,50,200,120) in a 1280x720 frame gives 84,42,208,128: left
        // widens by twice the padding, the other sides once. Each bbox is clamped into the frame
        // before padding, and the four ints per region are flattened into one array.
        val padding = packingConfig.sourcePadding
        // Each eligible region contributes a padded left/top/right/bottom box clamped to the frame.
        val specialCardSearchAreas = planInputRegions
            .flatMap { region ->
                listOf(
                    (region.bbox.left.coerceIn(0, frame.width) - padding * 2).coerceAtLeast(0),
                    (region.bbox.top.coerceIn(0, frame.height) - padding).coerceAtLeast(0),
                    (region.bbox.right.coerceIn(0, frame.width) + padding).coerceAtMost(frame.width),
                    (region.bbox.bottom.coerceIn(0, frame.height) + padding).coerceAtMost(frame.height),
                )
            }
            .toIntArray()
        // Search areas are computed first so this path gets them too; it skips planning entirely.
        val fullFrameFallback = luaDecision.planType == "full_frame"
        if (fullFrameFallback) {
            return fullFrame(
                preprocess = effectivePreprocess,
                frame = preprocessFrame,
                reason = "lua_full_frame",
                diagnostics = baseDiagnostics,
                specialAreaAcks = specialAreaAcks,
                specialCardSearchAreas = specialCardSearchAreas,
                requestedSize = luaDecision.targetSize,
            )
        }

        val packingPlanStartMs = System.currentTimeMillis()
        // Planning is timed on its own and reported as packing_plan_ms.
        val packingResult = planner.plan(
            regions = planInputRegions,
            frameWidth = preprocessFrame.width,
            frameHeight = preprocessFrame.height,
            config = packingConfig,
        )
        val packingPlanDurationMs = System.currentTimeMillis() - packingPlanStartMs
        return when {
            // Packed needs both a PACKED decision and at least one tile; any other result falls
            // back with reason packing_ plus the lowercase decision name, so PACKED with zero
            // tiles gives packing_packed.
            packingResult.decision == PackingDecision.PACKED && packingResult.manifest.tiles.isNotEmpty() -> {
                val composeStartMs = System.currentTimeMillis()
                val composed = composer.compose(preprocessFrame, packingResult.manifest)
                // A 320 canvas routes to PACKED_320; every other size routes to PACKED_640.
                val routeKey = if (packingResult.manifest.canvasSize == 320) {
                    ModelRouteKey.PACKED_320
                } else {
                    ModelRouteKey.PACKED_640
                }
                val manifest = packingResult.manifest.toGeometryManifest()
                // Observed areas are those the coverage check finds in the manifest, plus every
                // area type tagged on a tile.
                val observedAreas = observedAreas(manifest, areaSnapshot, effectivePreprocess.frameWidth, effectivePreprocess.frameHeight)
                val packedAreaTypes = packingResult.manifest.tiles.mapNotNull { it.areaType }.toSet()
                // Spans composing, manifest conversion and area computation, not composing alone.
                val composeDurationMs = System.currentTimeMillis() - composeStartMs
                // Only acks whose area type appears on a packed tile travel with this plan,
                // whereas the full-frame paths keep every ack.
                WindowsFrameExecutionPlan.Packed(
                    preprocess = effectivePreprocess,
                    routeKey = routeKey,
                    frame = composed,
                    manifest = manifest,
                    diagnostics = baseDiagnostics + packingDiagnostics(packingResult.manifest, packingPlanDurationMs) + mapOf(
                        "plan_type" to routeKey.wireValue,
                        "route_key" to routeKey.wireValue,
                        "compose_ms" to composeDurationMs,
                        ROUTE_PLAN_KEY to RouteDiagnosticPayloads.planPayload(
                            planType = routeKey.wireValue,
                            requestedSize = luaDecision.targetSize,
                            result = packingResult,
                            routeKey = routeKey,
                            packingPlanDurationMs = packingPlanDurationMs,
                            composeMetrics = mapOf("totalMs" to composeDurationMs.toDouble()),
                        ),
                    ),
                    metadata = RecognitionObservationMetadata.areas(
                        areaTypes = observedAreas + packedAreaTypes,
                        source = routeKey.wireValue,
                    ),
                    specialAreaAcks = specialAreaAcks.filterKeys { it in packedAreaTypes },
                    postprocessFrame = preprocessFrame,
                    specialCardSearchAreas = specialCardSearchAreas,
                )
            }
            else -> fullFrame(
                preprocess = effectivePreprocess,
                frame = preprocessFrame,
                reason = "packing_${packingResult.decision.name.lowercase(Locale.ROOT)}",
                diagnostics = baseDiagnostics + packingDiagnostics(packingResult.manifest, packingPlanDurationMs),
                specialAreaAcks = specialAreaAcks,
                specialCardSearchAreas = specialCardSearchAreas,
                requestedSize = luaDecision.targetSize,
                packingResult = packingResult,
                packingPlanDurationMs = packingPlanDurationMs,
            )
        }
    }

    /**
     * An ack timestamp of 0 or less is replaced by timestampMs and recognizedCount is filled from
     * the recognized cards. Each finalized ack is reported to the special-area scanner twice, once
     * as an area acknowledgement at timestampMs and once with its counts; the bootstrap engine
     * hears about the recognitions even when the plan has no acks. Returns the finalized acks.
     */
    fun acknowledge(
        plan: WindowsFrameExecutionPlan,
        recognizedCards: List<RecognizedCardModel>,
        timestampMs: Long,
    ): List<SpecialAreaObservationAck> {
        val observedSet = plan.specialAreaAcks.values.map { ack ->
            val timestamp = ack.timestampMs.takeIf { it > 0L } ?: timestampMs
            ack.copy(
                timestampMs = timestamp,
                recognizedCount = recognizedCount(plan, ack, recognizedCards),
            )
        }
        observedSet.forEach { ack ->
            specialAreaPreprocessor.acknowledge(listOf(ack.areaType), timestampMs)
            specialAreaPreprocessor.acknowledgeRecognized(ack)
        }
        handColorBootstrapEngine.acknowledgeRecognitions(plan.preprocess.frameIndex, timestampMs, recognizedCards)
        return observedSet
    }

    /**
     * Latest Lua-chosen rate, never below 1; back to the context rate after reset.
     */
    fun currentPreprocessFps(): Int = preprocessFps

    fun currentCardSuitRecognitionConfig(): CardSuitRecognitionConfig = cardSuitRecognitionConfig

    /**
     * Clears the preprocessors, scanners, fast-scan policy and bootstrap engine, but keeps
     * frameIndex, fps, suit config, localActivatedRuleIds and Lua engine state, unlike reset.
     */
    fun onFrameGeometryChanged() {
        activeSpecialFrame = null
        activeSpecialConfig = null
        preprocessor.reset()
        // The identity check avoids resetting a shared default instance twice.
        if (specialRegionPreprocessor !== preprocessor) {
            specialRegionPreprocessor.reset()
        }
        specialAreaPreprocessor.reset()
        handConnectedFastScanPolicy.reset()
        handColorBootstrapEngine.reset()
        handColorBootstrapEngine.setGameContext(gameContext.toCore())
        handColorBootstrapEngine.onGameDetected(System.currentTimeMillis())
    }

    /**
     * Clears everything onFrameGeometryChanged clears plus the frame counter, fps, suit config and
     * local rule activations, and passes reason to the Lua engine's reset.
     */
    fun reset(reason: String = "game_reset") {
        frameIndex.set(0L)
        preprocessFps = gameContext.preprocessFps.coerceAtLeast(1)
        cardSuitRecognitionConfig = CardSuitRecognitionConfig.compatibilityDefaults(gameContext.toCore())
        preprocessor.reset()
        if (specialRegionPreprocessor !== preprocessor) {
            specialRegionPreprocessor.reset()
        }
        specialAreaPreprocessor.reset()
        handConnectedFastScanPolicy.reset()
        handColorBootstrapEngine.reset()
        handColorBootstrapEngine.setGameContext(gameContext.toCore())
        handColorBootstrapEngine.onGameDetected(System.currentTimeMillis())
        localActivatedRuleIds.clear()
        luaEngine.reset(reason)
    }

    /**
     * Resets with reason pipeline_close before closing; a shared preprocessor instance is closed
     * once.
     */
    override fun close() {
        reset(reason = "pipeline_close")
        preprocessor.close()
        if (specialRegionPreprocessor !== preprocessor) {
            specialRegionPreprocessor.close()
        }
    }

    /**
     * Detection runs only for four players with a dealerHand area and at least one of previous,
     * next and opposite; otherwise the result is null. Frame index and timestamp come from the
     * preprocess result.
     */
    private fun detectHandWhiteComponentConnections(
        preprocess: PreprocessFrame,
        areaSnapshot: WindowsRecognitionAreaSnapshot,
        context: PreprocessGameContext,
    ): WhiteComponentConnectionFrame? = run {
        val handArea = areaSnapshot.areas["dealerHand"] ?: return@run null
        val playAreas = listOf("previous", "next", "opposite").mapNotNull { key ->
            areaSnapshot.areas[key]?.let { key to it }
        }.toMap()
        if (context.playerCount == 4 && playAreas.isNotEmpty()) {
            preprocessor.detectWhiteComponentConnections(
                frameIndex = preprocess.frameIndex,
                timestampMs = preprocess.timestampMs,
                handArea = handArea,
                playAreas = playAreas,
            )
        } else {
            null
        }
    }

    /**
     * Builds a FullFrame plan on the masked frame with route FULL_FALLBACK, all-areas metadata and
     * every ack; reason appears both as fallback_reason and in the plan payload. Packing fields
     * stay null on the Lua full_frame path.
     */
    private fun fullFrame(
        preprocess: PreprocessFrame,
        frame: FrameImage,
        reason: String,
        diagnostics: Map<String, Any?>,
        specialAreaAcks: Map<String, SpecialAreaObservationAck>,
        specialCardSearchAreas: IntArray,
        requestedSize: Int? = null,
        packingResult: PackingPlanResult? = null,
        packingPlanDurationMs: Long? = null,
    ): WindowsFrameExecutionPlan.FullFrame {
        return WindowsFrameExecutionPlan.FullFrame(
            preprocess = preprocess,
            frame = frame,
            reason = reason,
            diagnostics = diagnostics + mapOf(
                "plan_type" to ModelRouteKey.FULL_FALLBACK.wireValue,
                "route_key" to ModelRouteKey.FULL_FALLBACK.wireValue,
                "fallback_reason" to reason,
                ROUTE_PLAN_KEY to RouteDiagnosticPayloads.planPayload(
                    planType = ModelRouteKey.FULL_FALLBACK.wireValue,
                    requestedSize = requestedSize,
                    result = packingResult,
                    routeKey = ModelRouteKey.FULL_FALLBACK,
                    fallbackReason = reason,
                    packingPlanDurationMs = packingPlanDurationMs,
                ),
            ),
            metadata = RecognitionObservationMetadata.allAreas(ModelRouteKey.FULL_FALLBACK.wireValue),
            specialAreaAcks = specialAreaAcks,
            postprocessFrame = frame,
            specialCardSearchAreas = specialCardSearchAreas,
        )
    }

    /**
     * The dealerHand area, if present, is requested first as dealer_hand; then each snapshot key
     * whose converted Lua key is a showcard type is added in the snapshot's iteration order. An
     * empty snapshot gives an empty list.
     */
    private fun buildSpecialAreaRequests(areaSnapshot: WindowsRecognitionAreaSnapshot): List<SpecialAreaRequest> {
        val requests = mutableListOf<SpecialAreaRequest>()
        areaSnapshot.areas["dealerHand"]?.let {
            requests += SpecialAreaRequest(DEALER_HAND_AREA_TYPE, "hand_active_region_1fps", it)
        }
        areaSnapshot.areas.forEach { (key, area) ->
            val areaType = ObservationAreaCoverage.toLuaAreaKey(key)
            if (areaType in ActiveRegionAreaTypes.SHOWCARD_TYPES) {
                requests += SpecialAreaRequest(areaType, "showcard_active_region_1fps", area)
            }
        }
        return requests
    }

    private fun buildSpecialAreaAcks(
        ownershipResolution: SpecialAreaOwnershipPolicy.Result,
    ): Map<String, SpecialAreaObservationAck> {
        // Regions with a null or blank area type cannot match a stat and are skipped.
        val regionsByArea = ownershipResolution.preprocess.regions
            .filter { !it.areaType.isNullOrBlank() }
            .groupBy { it.areaType.orEmpty() }
        // An ack exists only for a stat that triggered, is included in inference and owns at least
        // one region, so the box fold never sees an empty list.
        return ownershipResolution.areaStats.mapNotNull { stat ->
            val regions = regionsByArea[stat.areaType].orEmpty()
            if (!stat.triggered || !stat.includeInInference || regions.isEmpty()) {
                null
            } else {
                // supportCount is the summed sample point count. areaBox is the union bounding
                // box, so boxes (10,20,50,60) and (40,10,90,55) give (10,10,90,60).
                // recognizedCount stays 0 until acknowledge fills it.
                stat.areaType to SpecialAreaObservationAck(
                    areaType = stat.areaType,
                    timestampMs = ownershipResolution.preprocess.timestampMs,
                    recognizedCount = 0,
                    supportCount = regions.sumOf { it.samplePointCount },
                    gateReason = stat.gateReason,
                    areaBox = regions.map { it.bbox }.let { boxes ->
                        boxes.drop(1).fold(boxes.first()) { acc, box ->
                            PackedGeometryBox(
                                left = minOf(acc.left, box.left),
                                top = minOf(acc.top, box.top),
                                right = maxOf(acc.right, box.right),
                                bottom = maxOf(acc.bottom, box.bottom),
                            )
                        }
                    },
                )
            }
        }.toMap()
    }

    /**
     * On a packed plan a card counts if it shares a track id or non-blank source region id with
     * one of the area's tiles, overlaps a tile's source box, or overlaps the ack's area box. On a
     * full-frame plan only the area box counts, and a null box gives 0; other plan kinds give 0.
     */
    private fun recognizedCount(
        plan: WindowsFrameExecutionPlan,
        ack: SpecialAreaObservationAck,
        recognizedCards: List<RecognizedCardModel>,
    ): Int = when (plan) {
        is WindowsFrameExecutionPlan.Packed -> {
            val tiles = plan.manifest.tiles.filter { it.areaType == ack.areaType }
            recognizedCards.count { card ->
                val cardBox = card.toPixelBox(plan.preprocess)
                tiles.any { tile ->
                    (tile.trackId != null && card.sourceTrackId == tile.trackId) ||
                        (tile.sourceRegionId.isNotBlank() && card.sourceRegionId == tile.sourceRegionId) ||
                        cardBox.overlaps(tile.sourceBBox)
                } || ack.areaBox?.let { cardBox.overlaps(it) } == true
            }
        }
        is WindowsFrameExecutionPlan.FullFrame -> recognizedCards.count { card ->
            ack.areaBox?.let { card.toPixelBox(plan.preprocess).overlaps(it) } == true
        }
        else -> 0
    }

    /**
     * Scales normalized bounds to the preprocess frame and rounds: x 0.25 and width 0.1 on a
     * 1280-wide frame give left 320 and right 448.
     */
    private fun RecognizedCardModel.toPixelBox(frame: PreprocessFrame): PackedGeometryBox {
        return PackedGeometryBox(
            left = (bounds.x * frame.frameWidth).roundToInt(),
            top = (bounds.y * frame.frameHeight).roundToInt(),
            right = ((bounds.x + bounds.width) * frame.frameWidth).roundToInt(),
            bottom = ((bounds.y + bounds.height) * frame.frameHeight).roundToInt(),
        )
    }

    /**
     * Comparisons are strict, so boxes that only share an edge, such as right 100 against left
     * 100, do not overlap.
     */
    private fun PackedGeometryBox.overlaps(other: PackedGeometryBox): Boolean {
        return left < other.right && right > other.left && top < other.bottom && bottom > other.top
    }

    /**
     * Snapshot rects become float normalized rects and coverage is computed against the frame
     * size.
     */
    private fun observedAreas(
        manifest: PackedGeometryManifest,
        areaSnapshot: WindowsRecognitionAreaSnapshot,
        frameWidth: Int,
        frameHeight: Int,
    ): Set<String> {
        val normalizedAreas = areaSnapshot.areas.mapValues { (_, rect) ->
            NormalizedAreaRect(rect.x.toFloat(), rect.y.toFloat(), rect.width.toFloat(), rect.height.toFloat())
        }
        return ObservationAreaCoverage.observedAreasForPackedManifest(
            manifest = manifest,
            areas = normalizedAreas,
            frameWidth = frameWidth,
            frameHeight = frameHeight,
        )
    }

    /**
     * Flat packing entries added for both the packed result and the packing fallback.
     */
    private fun packingDiagnostics(
        manifest: PackingManifest,
        packingPlanDurationMs: Long,
    ): Map<String, Any> {
        return mapOf(
            "packing_plan_ms" to packingPlanDurationMs,
            "packing_canvas_size" to manifest.canvasSize,
            "packing_tile_count" to manifest.tiles.size,
            "packing_scale_mode" to manifest.scaleMode,
            "packing_global_scale" to manifest.globalScale,
            "packing_canvas_utilization" to manifest.canvasUtilization,
        )
    }

    /**
     * Copies each tile field by field into the geometry form that the plan manifest and
     * recognizedCount use.
     */
    private fun PackingManifest.toGeometryManifest(): PackedGeometryManifest {
        return PackedGeometryManifest(
            canvasSize = canvasSize,
            tiles = tiles.map { tile ->
                PackedGeometryTile(
                    tileId = tile.tileId,
                    sourceRegionId = tile.sourceRegionId,
                    sourceBBox = tile.sourceBBox,
                    packedBBox = tile.packedBBox,
                    scale = tile.scale,
                    splitGroupId = tile.splitGroupId,
                    splitPart = tile.splitPart,
                    trackId = tile.trackId,
                    recordState = tile.recordState,
                    regionSource = tile.regionSource,
                    areaType = tile.areaType,
                    observationId = tile.observationId,
                    overlayGroupId = tile.overlayGroupId,
                    overlayIndex = tile.overlayIndex,
                    overlayCount = tile.overlayCount,
                    overlayOverlapPx = tile.overlayOverlapPx,
                )
            },
        )
    }

    /**
     * dealer_hand is the area type used in requests, stats and acks, while dealerHand is the key
     * looked up in the area snapshot; process accepts only the plan types listed here.
     */
    private companion object {
        const val DEALER_HAND_AREA_TYPE = "dealer_hand"
        val SUPPORTED_PREPROCESS_PLAN_TYPES = setOf(
            "packed",
            "full_frame",
            "no_active",
        )
    }
}
