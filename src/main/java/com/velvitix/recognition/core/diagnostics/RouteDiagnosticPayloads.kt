/*
 * Turns route pipeline state into plain string-keyed maps for diagnostics, one map per frame event
 * plus a periodic aggregated map. Public builders each cover one stage: preprocessing results and
 * configuration, Lua script status and decisions, packing plans, frames dropped before or after
 * preprocessing, successful inference and completed inference. Private helpers turn nested
 * geometry, cards, tiles and rules into smaller maps. Nearly every map is built with linkedMapOf
 * or LinkedHashMap, so keys keep the order they are written in. Lists of cards, tiles and regions
 * are cut to fixed caps while the matching counts report the full sizes. Frame durations are
 * measured from the context's pipeline start time at the moment a builder is called, so a builder
 * should run once the frame's work is done.
 */
package com.velvitix.recognition.core.diagnostics

import com.velvitix.recognition.core.inference.DroppedFrameReason
import com.velvitix.recognition.core.inference.ModelRouteKey
import com.velvitix.recognition.core.inference.RecognizedCardModel
import com.velvitix.recognition.core.preprocess.ActiveRegionColorRule
import com.velvitix.recognition.core.preprocess.CanonicalPackingFrame
import com.velvitix.recognition.core.preprocess.NativeRelativeRect
import com.velvitix.recognition.core.preprocess.OverlaySplitConfig
import com.velvitix.recognition.core.preprocess.PackedGeometryBox
import com.velvitix.recognition.core.preprocess.PackedTile
import com.velvitix.recognition.core.preprocess.PackingCandidateSummary
import com.velvitix.recognition.core.preprocess.PackingManifest
import com.velvitix.recognition.core.preprocess.PackingPlanResult
import com.velvitix.recognition.core.preprocess.PreprocessFrame
import com.velvitix.recognition.core.preprocess.PreprocessRegion
import com.velvitix.recognition.core.preprocess.SpecialAreaObservationAck

object RouteDiagnosticPayloads {
    /**
     * Event name for per-frame payloads; the builders here do not write it into any map.
     */
    const val EVENT_FRAME = "route_pipeline_frame"

    /**
     * Event name for the periodic summary produced by aggregatedPayload; it is not stored inside
     * that map either.
     */
    const val EVENT_AGGREGATED = "route_pipeline_aggregated"

    /**
     * Tag written under "pipelineMode" by earlyDroppedPayload, inferenceCompletedPayload and
     * aggregatedPayload.
     */
    const val PIPELINE_MODE = "route_packed_v1"

    /**
     * Coordinate space label; successPayload and inferenceCompletedPayload copy whatever
     * coordinateSpace string they receive and do not compare it with these constants.
     */
    const val COORDINATE_PACKED_CANVAS: String = "packed_canvas"

    /**
     * Second coordinate space label, public for the same callers as the packed canvas label.
     */
    const val COORDINATE_SOURCE_FRAME: String = "source_frame"

    /**
     * Cap on card entries in each card list; "rawRecognizedCount", "mappedRecognizedCount" and
     * similar fields still use the full list sizes, so 95 cards give 80 entries and a count of 95.
     */
    private const val MAX_CARDS = 80

    /**
     * Cap on tile entries in manifestPayload; "tileCount" there still holds the full number of
     * tiles.
     */
    private const val MAX_TILES = 32

    /**
     * Cap on region entries in preprocessPayload, applied after sorting by area so the largest
     * regions are the ones kept.
     */
    private const val MAX_REGIONS = 12

    /**
     * Describes one preprocessed frame: its frame geometry, region area totals, the metrics map,
     * the negative UI ring diagnostics and matches, and the largest regions.
     */
    fun preprocessPayload(
        frame: PreprocessFrame,
        metrics: RoutePreprocessDiagnosticMetrics
    ): Map<String, Any?> {
        // Areas are collected once and reused for the sum and the maximum; with no regions the sum
        // is 0 and the elvis turns the null maximum into 0.
        val areas = frame.regions.map { it.bbox.area }
        // Track, region and point counts plus the memory estimate appear both here at top level
        // and inside "metrics", so readers can find them either way. "regions" is sorted by area
        // from largest to smallest and cut to MAX_REGIONS, while "regionCount" keeps the full
        // count: 20 regions give 12 entries and a count of 20.
        return linkedMapOf(
            "frameIndex" to frame.frameIndex,
            "timestampMs" to frame.timestampMs,
            "frameWidth" to frame.frameWidth,
            "frameHeight" to frame.frameHeight,
            "regionCount" to frame.regions.size,
            "sumRegionArea" to areas.sum(),
            "maxRegionArea" to (areas.maxOrNull() ?: 0),
            "metrics" to preprocessMetricsPayload(metrics),
            "trackCount" to metrics.trackCount,
            "rawRegionCount" to metrics.rawRegionCount,
            "stableRegionCount" to metrics.stableRegionCount,
            "suppressedPointCount" to metrics.suppressedPointCount,
            "excludedPointCount" to metrics.excludedPointCount,
            "nativeMemoryEstimateBytes" to metrics.nativeMemoryEstimateBytes,
            "negativeUiRingScanMs" to frame.negativeUiRingScanMs,
            "negativeUiRingRejectedCount" to frame.negativeUiRingDiagnostics.count {
                // Every outcome except the exact string "accepted" counts as rejected, so a blank
                // or differently cased outcome also adds to the rejected count.
                it.outcome != "accepted"
            },
            "negativeUiRingDiagnostics" to frame.negativeUiRingDiagnostics.map { diagnostic ->
                linkedMapOf<String, Any?>(
                    "ruleId" to diagnostic.ruleId,
                    "outcome" to diagnostic.outcome,
                    "totalMatchedPointCount" to diagnostic.totalMatchedPointCount,
                    "componentCount" to diagnostic.componentCount,
                    "candidateComponentCount" to diagnostic.candidateComponentCount,
                    "largestComponentPointCount" to diagnostic.largestComponentPointCount,
                    "groupCount" to diagnostic.groupCount,
                    "largestCombinedPointCount" to diagnostic.largestCombinedPointCount,
                    "radiusSamplePoints" to diagnostic.radiusSamplePoints,
                    "medianResidual" to diagnostic.medianResidual,
                    "p90Residual" to diagnostic.p90Residual,
                    "coveredSectorCount" to diagnostic.coveredSectorCount,
                    "longestCoveredSectorRun" to diagnostic.longestCoveredSectorRun,
                    "maxAngularGapDegrees" to diagnostic.maxAngularGapDegrees,
                    "ringMatchedAngles" to diagnostic.ringMatchedAngles,
                    "innerMatchedAngles" to diagnostic.innerMatchedAngles,
                    "outerMatchedAngles" to diagnostic.outerMatchedAngles
                )
            },
            "negativeUiRingMatches" to frame.negativeUiRingMatches.map { match ->
                linkedMapOf<String, Any?>(
                    "ruleId" to match.ruleId,
                    "trackId" to match.trackId,
                    "bbox" to boxPayload(match.bbox),
                    "ringPointCount" to match.ringPointCount,
                    "ringMatchedPointCount" to match.ringMatchedPointCount,
                    "centerPointCount" to match.centerPointCount,
                    "centerActivePointCount" to match.centerActivePointCount,
                    "coveredSectorCount" to match.coveredSectorCount,
                    "ringMatchRatio" to match.ringMatchRatio,
                    "centerActiveRatio" to match.centerActiveRatio
                )
            },
            "regions" to frame.regions
                .sortedByDescending { it.bbox.area }
                .take(MAX_REGIONS)
                .map { activeRegionPayload(it) }
        )
    }

    /**
     * Flattens the preprocess timing and count metrics into one map. preprocessPayload stores it
     * under "metrics", and successPayload later reads the nested path "metrics" then "totalMs"
     * from the context's preprocess map, so renaming either key sets preprocessMs to 0 there.
     */
    fun preprocessMetricsPayload(metrics: RoutePreprocessDiagnosticMetrics): Map<String, Any?> {
        return linkedMapOf(
            "sampleMs" to metrics.sampleMs,
            "whiteMaskMs" to metrics.whiteMaskMs,
            "pointStateMs" to metrics.pointStateMs,
            "pixelStateScanMs" to metrics.pixelStateScanMs,
            "prefixRebuildMs" to metrics.prefixRebuildMs,
            "suppressionPropagationMs" to metrics.suppressionPropagationMs,
            "connectedRegionsMs" to metrics.connectedRegionsMs,
            "trackMs" to metrics.trackMs,
            "packMs" to metrics.packMs,
            "clearMs" to metrics.clearMs,
            "totalMs" to metrics.totalMs,
            "densitySplitMs" to metrics.densitySplitMs,
            "nativeMemoryEstimateBytes" to metrics.nativeMemoryEstimateBytes,
            "trackCount" to metrics.trackCount,
            "rawRegionCount" to metrics.rawRegionCount,
            "stableRegionCount" to metrics.stableRegionCount,
            "suppressedPointCount" to metrics.suppressedPointCount,
            "excludedPointCount" to metrics.excludedPointCount,
            "sampleCols" to metrics.sampleCols,
            "sampleRows" to metrics.sampleRows,
            "samplePointCount" to metrics.samplePointCount,
            "densitySplitParentCount" to metrics.densitySplitParentCount,
            "densitySplitChildCount" to metrics.densitySplitChildCount,
            "densitySplitRejectedChildCount" to metrics.densitySplitRejectedChildCount,
            "evidenceRejectedRegionCount" to metrics.evidenceRejectedRegionCount,
            "evidencePointCountTotal" to metrics.evidencePointCountTotal,
            "evidenceMaxPointCount" to metrics.evidenceMaxPointCount
        )
    }

    /**
     * Describes the preprocess configuration: sampling, hold and tracking settings, excluded
     * rectangles, how the active color rules were resolved, the negative UI ring rules and the
     * evidence settings. Rule lists appear as counts and id lists, and only the ring colors are
     * expanded in full.
     */
    fun preprocessConfigPayload(config: RoutePreprocessConfigDiagnostics): Map<String, Any?> {
        // Read once because both the evidence rule count and the evidence rule id list come from
        // it.
        val evidenceRules = config.effectiveEvidenceColorRules
        return linkedMapOf(
            "sampleDensity" to config.sampleDensity,
            "sampleMode" to config.sampleMode,
            "sampleLongSidePoints" to config.sampleLongSidePoints,
            "sampleDensityBaseLongSide" to config.sampleDensityBaseLongSide,
            "holdSeconds" to config.holdSeconds,
            "suppressionPropagationSeconds" to config.suppressionPropagationSeconds,
            "cooldownSeconds" to config.cooldownSeconds,
            "minRegionAreaPx" to config.minRegionAreaPx,
            "minRegionSamplePoints" to config.minRegionSamplePoints,
            "stableMinSupportRatio" to config.stableMinSupportRatio,
            "regionConfirmFrames" to config.regionConfirmFrames,
            "horizontalMergeGapSamplePoints" to config.horizontalMergeGapSamplePoints,
            "maxTracks" to config.maxTracks,
            "missingGraceFrames" to config.missingGraceFrames,
            "trackTtlFrames" to config.trackTtlFrames,
            "excludedRectCount" to config.excludedRects.size,
            "excludedRects" to config.excludedRects.map { rectPayload(it) },
            "activeColorRuleCount" to config.activeColorRules.size,
            "activeColorRuleIds" to config.activeColorRules.map { it.id },
            "activeColorRuleSource" to config.activeColorRuleResolution.source,
            "activeColorRuleInvalidCount" to config.activeColorRuleResolution.invalidCount,
            "colorRulesLoaded" to config.activeColorRuleResolution.loaded,
            "keywordColorMatched" to config.activeColorRuleResolution.keywordMatched,
            "keywordColorRuleIds" to config.activeColorRuleResolution.keywordDirectRules.map { it.id },
            "matchedColorKeywords" to config.activeColorRuleResolution.matchedKeywords,
            "universalCandidateColorRuleCount" to config.activeColorRuleResolution.universalCandidateRules.size,
            "universalCandidateColorRuleIds" to config.activeColorRuleResolution.universalCandidateRules.map { it.id },
            "negativeUiRingMatched" to config.activeColorRuleResolution.negativeUiRingMatched,
            "negativeUiRingMatchedKeywords" to config.activeColorRuleResolution.negativeUiRingMatchedKeywords,
            "negativeUiRingRuleCount" to config.negativeUiRingRules.size,
            "negativeUiRingRuleIds" to config.negativeUiRingRules.map { it.id },
            "negativeUiRingRules" to config.negativeUiRingRules.map { rule ->
                linkedMapOf(
                    "id" to rule.id,
                    "ringColor" to colorRulePayload(rule.ringColor)
                )
            },
            "colorRuleFallbackReason" to config.activeColorRuleResolution.fallbackReason,
            "colorRuleCacheKeyDigest" to config.activeColorRuleResolution.cacheKeyDigest,
            "evidenceEnabled" to config.evidenceEnabled,
            "evidenceMinPoints" to config.evidenceMinPoints,
            "evidenceApplyToHand" to config.evidenceApplyToHand,
            "evidenceRuleCount" to evidenceRules.size,
            "evidenceRuleIds" to evidenceRules.map { it.id },
            "evidenceRuleSource" to config.activeColorRuleResolution.source,
            "evidenceRuleInvalidCount" to config.activeColorRuleResolution.invalidCount
        )
    }

    /**
     * Copies the preprocess Lua source snapshot field by field, with no derived values.
     */
    fun preprocessLuaPayload(snapshot: RoutePreprocessLuaSourceDiagnostics): Map<String, Any?> {
        return linkedMapOf(
            "loaded" to snapshot.loaded,
            "source" to snapshot.source,
            "id" to snapshot.id,
            "version" to snapshot.version,
            "checksum" to snapshot.checksum,
            "expectedId" to snapshot.expectedId,
            "expectedChecksum" to snapshot.expectedChecksum,
            "artifactPresent" to snapshot.artifactPresent,
            "artifactEncryptedPresent" to snapshot.artifactEncryptedPresent,
            "fallbackToBundled" to snapshot.fallbackToBundled
        )
    }

    /**
     * Reports the expected and active business Lua script and adds one derived flag that tells
     * whether the active checksum matches the expected one.
     */
    fun businessLuaPayload(lua: RouteBusinessLuaDiagnostics): Map<String, Any?> {
        val expectedId = lua.expectedId
        val expectedChecksum = lua.expectedChecksum
        val expectedVersion = lua.expectedVersion
        val activeChecksum = lua.activeChecksum
        // The flag is true only when both checksums are non-blank and equal. Expected "abc" with
        // active "abc" gives true, while two nulls or two blank strings give false, so a missing
        // checksum never counts as a match.
        val checksumMatchesExpected = !expectedChecksum.isNullOrBlank() &&
            !activeChecksum.isNullOrBlank() &&
            expectedChecksum == activeChecksum
        return linkedMapOf(
            "expectedId" to expectedId,
            "expectedChecksum" to expectedChecksum,
            "expectedVersion" to expectedVersion,
            "artifactPresent" to lua.artifactPresent,
            "artifactEncryptedPresent" to lua.artifactEncryptedPresent,
            "qualificationStatus" to lua.qualificationStatus,
            "qualificationMessage" to lua.qualificationMessage,
            "activeVersion" to lua.activeVersion,
            "activeChecksum" to activeChecksum,
            "hasCachedScript" to lua.hasCachedScript,
            "checksumMatchesExpected" to checksumMatchesExpected
        )
    }

    /**
     * Returns null when there is no decision, so the caller has nothing to store for this frame.
     */
    fun luaDecisionPayload(decision: RouteLuaDecisionDiagnostics?): Map<String, Any?>? {
        if (decision == null) {
            return null
        }
        // successPayload reads "durationMs" from the context's Lua decision map as a Number and
        // uses 0 when it is missing, so this key name must stay the same.
        return linkedMapOf(
            "planType" to decision.planType,
            "targetSize" to decision.targetSize,
            "minRegionAreaPx" to decision.minRegionAreaPx,
            "minRegionSamplePoints" to decision.minRegionSamplePoints,
            "stableMinSupportRatio" to decision.stableMinSupportRatio,
            "horizontalMergeGapSamplePoints" to decision.horizontalMergeGapSamplePoints,
            "maxRoiUpscale" to decision.maxRoiUpscale,
            "overlaySplit" to overlaySplitPayload(decision.overlaySplit),
            "durationMs" to decision.durationMs
        )
    }

    /**
     * Merges a color bootstrap state map with default values and the ack list into a new map.
     */
    fun colorBootstrapPayload(
        state: Map<String, Any?>,
        ack: List<Map<String, Any?>> = emptyList()
    ): Map<String, Any?> {
        // Uses a fresh LinkedHashMap so the caller's state map is not changed, and the state keys
        // keep their order ahead of any defaults that are added.
        val payload = LinkedHashMap<String, Any?>()
        payload.putAll(state)
        // putIfAbsent fills a key that is missing or mapped to null, so a null timing in state
        // also becomes 0.0, while existing values are kept as they are.
        payload.putIfAbsent("colorBootstrapScanMs", 0.0)
        payload.putIfAbsent("colorBootstrapRuleCount", 0)
        payload.putIfAbsent("colorBootstrapSamplePointCount", 0)
        payload.putIfAbsent("colorBootstrapMatchedRuleCount", 0)
        payload.putIfAbsent("colorBootstrapCandidateComponentCount", 0)
        payload.putIfAbsent("colorBootstrapMergedCandidateCount", 0)
        payload.putIfAbsent("colorBootstrapAckMs", 0.0)
        // Set with a plain assignment, so any "ack" entry already in state is replaced by the ack
        // argument, which is an empty list by default.
        payload["ack"] = ack
        return payload
    }

    /**
     * Builds the payload for a frame dropped after the context exists, by default after
     * preprocessing. It starts from the context's base map and adds the cadence flags, the drop
     * details and the elapsed time.
     */
    fun droppedPayload(
        context: RouteFrameDiagnosticContext,
        reason: DroppedFrameReason,
        message: String?,
        cadenceSampled: Boolean,
        inferenceBusy: Boolean,
        dropStage: String = "after_preprocess",
        preprocessUpdated: Boolean = true,
        modelInputSample: Map<String, Any?>? = null
    ): Map<String, Any?> {
        // basePayload returns a mutable map, because the lines below add keys to it directly.
        val payload = context.basePayload()
        payload["cadence"] = mapOf("sampled" to cadenceSampled, "inferenceBusy" to inferenceBusy)
        payload["dropReason"] = reason.name
        // A null message is stored as an empty string, so "dropMessage" is always a string.
        payload["dropMessage"] = message ?: ""
        payload["dropStage"] = dropStage
        payload["preprocessUpdated"] = preprocessUpdated
        // The key is left out, rather than set to null, when no model input sample was captured.
        if (modelInputSample != null) {
            payload["modelInputSample"] = modelInputSample
        }
        // Wall clock time since the pipeline started for this frame, measured at the moment this
        // builder runs.
        payload["durationMs"] = System.currentTimeMillis() - context.pipelineStartedAtMs
        return payload
    }

    /**
     * Builds a dropped-frame payload when no context exists yet, taking the frame facts as
     * arguments. The plan, route key and stage are fixed to "dropped", "dropped" and
     * "before_preprocess", and "preprocessUpdated" is false.
     */
    fun earlyDroppedPayload(
        frameIndex: Long,
        timestampMs: Long,
        frameWidth: Int,
        frameHeight: Int,
        strategyId: String?,
        strategyVersion: String?,
        strategyContentDigest: String? = null,
        preprocessFps: Int?,
        pipelineStartedAtMs: Long,
        reason: DroppedFrameReason,
        message: String?,
        cadenceSampled: Boolean,
        inferenceBusy: Boolean
    ): Map<String, Any?> {
        // The drop reason appears under "plan", "fallbackReason" and "dropReason", so readers that
        // look for plan or fallback fields still see something for dropped frames.
        return linkedMapOf(
            "schemaVersion" to 1,
            "pipelineMode" to PIPELINE_MODE,
            "frameIndex" to frameIndex,
            "timestampMs" to timestampMs,
            "frameWidth" to frameWidth,
            "frameHeight" to frameHeight,
            "strategyId" to strategyId,
            "strategyVersion" to strategyVersion,
            "strategyContentDigest" to strategyContentDigest,
            "preprocessFps" to preprocessFps,
            "plan" to mapOf("planType" to "dropped", "fallbackReason" to reason.name),
            "planType" to "dropped",
            "routeKey" to "dropped",
            "fallbackReason" to reason.name,
            "cadence" to mapOf("sampled" to cadenceSampled, "inferenceBusy" to inferenceBusy),
            "dropReason" to reason.name,
            "dropMessage" to (message ?: ""),
            "dropStage" to "before_preprocess",
            "preprocessUpdated" to false,
            "durationMs" to System.currentTimeMillis() - pipelineStartedAtMs
        )
    }

    /**
     * Builds the payload for a frame whose model run finished. It splits the frame's total time
     * into stage durations and adds the route model, the special area and color bootstrap acks,
     * and the capped card lists on top of the context's base map.
     */
    fun successPayload(
        context: RouteFrameDiagnosticContext,
        rawCards: List<RecognizedCardModel>,
        mappedCards: List<RecognizedCardModel>,
        routeModel: Map<String, Any?>,
        modelDurationMs: Long,
        coordinateMapDurationMs: Long,
        coordinateSpace: String,
        modelInputSample: Map<String, Any?>? = null,
        executorBeforeModelMs: Long? = null,
        modelInputSampleDurationMs: Long? = null,
        dispatchDurationMs: Long? = null,
        specialAreaAcked: List<String> = emptyList(),
        specialAreaAckDetails: List<com.velvitix.recognition.core.preprocess.SpecialAreaObservationAck> = emptyList(),
        colorBootstrapAck: List<Map<String, Any?>> = emptyList(),
        routeProcessorTiming: Map<String, Any?> = emptyMap()
    ): Map<String, Any?> {
        // Measured once and used for both "unattributedMs" and "durationMs", so the two values
        // always agree.
        val totalMs = System.currentTimeMillis() - context.pipelineStartedAtMs
        val queuedAt = context.executorQueuedAtMs
        val startedAt = context.executorStartedAtMs
        // Time spent waiting in the executor queue, available only when both timestamps exist and
        // clamped at 0 if they are out of order: queued at 1000 and started at 1012 gives 12.
        val executorQueueMs = if (queuedAt != null && startedAt != null) {
            (startedAt - queuedAt).coerceAtLeast(0L)
        } else {
            null
        }
        // nestedNumber gives 0 when the metrics map or its totalMs is missing, so this stage
        // always counts toward attributedMs.
        val preprocessMs = nestedNumber(context.preprocess, "metrics", "totalMs")
        // A null Lua decision, or a non-number duration, counts as 0 ms.
        val luaMs = (context.luaDecision?.get("durationMs") as? Number)?.toLong() ?: 0L
        // Reads the key that planPayload writes; a missing or non-number value gives 0.
        val packingPlanMs = (context.plan["packingPlanDurationMs"] as? Number)?.toLong() ?: 0L
        // Reads "composeMetrics" then "totalMs" from the plan map, with 0 when either is missing.
        val composeMs = nestedNumber(context.plan, "composeMetrics", "totalMs")
        // listOfNotNull leaves out only the optional durations that are null, so an absent queue
        // or dispatch time adds nothing instead of failing the sum.
        val attributedMs = listOfNotNull(
            preprocessMs.toDouble(),
            luaMs.toDouble(),
            packingPlanMs.toDouble(),
            composeMs.toDouble(),
            modelDurationMs.toDouble(),
            coordinateMapDurationMs.toDouble(),
            executorQueueMs?.toDouble(),
            executorBeforeModelMs?.toDouble(),
            modelInputSampleDurationMs?.toDouble(),
            dispatchDurationMs?.toDouble()
        ).sum()
        // "unattributedMs" is the total minus the sum of the stage times, clamped at 0.0: a total
        // of 120 with 95.5 ms attributed gives 24.5, and 130 ms attributed gives 0.0. The route
        // processor timing entries are appended with Map plus, so a timing key with the same name,
        // such as "preprocessMs", replaces the value computed here. "processorInstanceId" is
        // filtered out because it is not a duration.
        val durations = linkedMapOf<String, Any?>(
            "preprocessMs" to preprocessMs,
            "luaMs" to luaMs,
            "packingPlanMs" to packingPlanMs,
            "composeMs" to composeMs,
            "executorQueueMs" to executorQueueMs,
            "executorBeforeModelMs" to executorBeforeModelMs,
            "modelMs" to modelDurationMs,
            "coordinateMapMs" to coordinateMapDurationMs,
            "modelInputSampleMs" to modelInputSampleDurationMs,
            "dispatchMs" to dispatchDurationMs,
            "unattributedMs" to (totalMs - attributedMs).coerceAtLeast(0.0),
            "totalMs" to totalMs
        ) + routeProcessorTiming.filterKeys { it != "processorInstanceId" }
        // The base map comes from the context; the keys below are added to it or replace keys it
        // already has.
        val payload = context.basePayload()
        // Cadence is fixed here, since this builder runs only for a frame that was sampled and
        // reached the model.
        payload["cadence"] = mapOf("sampled" to true, "inferenceBusy" to false)
        payload["routeModel"] = routeModel
        // The processor instance id is moved to top level only when the timing map has a non-null
        // value for it.
        routeProcessorTiming["processorInstanceId"]?.let { payload["processorInstanceId"] = it }
        payload["coordinateSpace"] = coordinateSpace
        if (modelInputSample != null) {
            payload["modelInputSample"] = modelInputSample
        }
        payload["specialAreaAcked"] = specialAreaAcked
        payload["specialAreaAckDetails"] = specialAreaAckDetails.map { specialAreaAckPayload(it) }
        payload["colorBootstrapAck"] = colorBootstrapAck
        // Each card list is cut to MAX_CARDS, while the two counts below report the full list
        // sizes.
        payload["rawRecognizedCards"] = rawCards.take(MAX_CARDS).map { cardPayload(it) }
        payload["mappedRecognizedCards"] = mappedCards.take(MAX_CARDS).map { cardPayload(it) }
        payload["rawRecognizedCount"] = rawCards.size
        payload["mappedRecognizedCount"] = mappedCards.size
        payload["durations"] = durations
        payload["durationMs"] = totalMs
        return payload
    }

    /**
     * Builds a flat payload for a completed inference: the route and package identity taken from
     * the route model, the thresholds, the stage timings and the capped card and detection lists.
     */
    fun inferenceCompletedPayload(
        context: RouteFrameDiagnosticContext,
        rawCards: List<RecognizedCardModel>,
        mappedCards: List<RecognizedCardModel>,
        routeModel: Map<String, Any?>,
        modelDurationMs: Long,
        coordinateSpace: String,
        confidenceThreshold: Float,
        nmsThreshold: Float,
        routeProcessorTiming: Map<String, Any?> = emptyMap()
    ): Map<String, Any?> {
        // Detections use the same card cap as the card lists, while "detectionCount" keeps the
        // full raw size.
        val detections = rawCards.take(MAX_CARDS).map(::detectionPayload)
        // The route key is the context's wire value, or its plan type when there is no route key.
        // firstRouteValue tries camelCase keys before snake_case ones, and the model input size
        // also falls back to the plain input size keys. "inferenceTimeMs" is the timing map's
        // detector value if it is a Number, otherwise modelDurationMs. The final filterValues
        // removes every null entry, so missing route fields are left out rather than sent as null.
        return linkedMapOf<String, Any?>(
            "pipelineMode" to PIPELINE_MODE,
            "routeKey" to (context.routeKey?.wireValue ?: context.planType),
            "coordinateSpace" to coordinateSpace,
            "routePackageId" to firstRouteValue(routeModel, "packageId", "package_id"),
            "routePackageVersion" to firstRouteValue(routeModel, "packageVersion", "package_version"),
            "routePackageDigest" to firstRouteValue(routeModel, "packageDigest", "package_digest"),
            "routePackageKind" to firstRouteValue(routeModel, "packageKind", "package_kind"),
            "routeActivationMode" to firstRouteValue(routeModel, "activationMode", "activation_mode"),
            "routeInputWidth" to firstRouteValue(routeModel, "inputWidth", "input_width"),
            "routeInputHeight" to firstRouteValue(routeModel, "inputHeight", "input_height"),
            "routeArchitecture" to firstRouteValue(routeModel, "architecture"),
            "routeInputMode" to firstRouteValue(routeModel, "inputMode", "input_mode"),
            "routeLabelSetId" to firstRouteValue(routeModel, "labelSetId", "label_set_id"),
            "routeClassOrderDigest" to firstRouteValue(routeModel, "classOrderDigest", "class_order_digest"),
            "packageId" to firstRouteValue(routeModel, "packageId", "package_id"),
            "packageVersion" to firstRouteValue(routeModel, "packageVersion", "package_version"),
            "packageDigest" to firstRouteValue(routeModel, "packageDigest", "package_digest"),
            "activationMode" to firstRouteValue(routeModel, "activationMode", "activation_mode"),
            "inputWidth" to firstRouteValue(routeModel, "inputWidth", "input_width"),
            "inputHeight" to firstRouteValue(routeModel, "inputHeight", "input_height"),
            "architecture" to firstRouteValue(routeModel, "architecture"),
            "inputMode" to firstRouteValue(routeModel, "inputMode", "input_mode"),
            "labelSetId" to firstRouteValue(routeModel, "labelSetId", "label_set_id"),
            "classOrderDigest" to firstRouteValue(routeModel, "classOrderDigest", "class_order_digest"),
            "selectionId" to firstRouteValue(routeModel, "selectionId", "selection_id"),
            "selectionSource" to firstRouteValue(routeModel, "selectionSource", "selection_source"),
            "selectionReason" to firstRouteValue(routeModel, "selectionReason", "selection_reason"),
            "strategyId" to context.strategyId,
            "strategyVersion" to context.strategyVersion,
            "strategyPackageId" to firstRouteValue(routeModel, "strategyPackageId", "strategy_package_id"),
            "slotKey" to firstRouteValue(routeModel, "slotKey", "slot_key"),
            "environment" to firstRouteValue(routeModel, "environment"),
            "framework" to firstRouteValue(routeModel, "framework"),
            "backend" to firstRouteValue(routeModel, "backend"),
            "runtimeId" to firstRouteValue(routeModel, "runtimeId", "runtime_id"),
            "precision" to firstRouteValue(routeModel, "precision"),
            "processorType" to firstRouteValue(routeModel, "processorType", "processor_type"),
            "modelInputWidth" to firstRouteValue(
                routeModel,
                "modelInputWidth",
                "inputWidth",
                "input_width"
            ),
            "modelInputHeight" to firstRouteValue(
                routeModel,
                "modelInputHeight",
                "inputHeight",
                "input_height"
            ),
            "imageWidth" to context.frameWidth,
            "imageHeight" to context.frameHeight,
            "confidenceThreshold" to confidenceThreshold,
            "nmsThreshold" to nmsThreshold,
            "preprocessTimeMs" to (routeProcessorTiming["preprocessMs"] as? Number),
            "inferenceTimeMs" to (routeProcessorTiming["detectorInferenceMs"] as? Number ?: modelDurationMs),
            "postprocessTimeMs" to (routeProcessorTiming["postprocessMs"] as? Number),
            "totalTimeMs" to modelDurationMs,
            "recognizedCards" to rawCards.take(MAX_CARDS).map(::cardPayload),
            "finalRecognizedCards" to mappedCards.take(MAX_CARDS).map(::cardPayload),
            "detections" to detections,
            "detectionCount" to rawCards.size,
            "rawRecognizedCount" to rawCards.size,
            "finalRecognizedCount" to mappedCards.size
        ).filterValues { it != null }
    }

    /**
     * Describes a packing plan. Every argument except the plan type may be null, and then the
     * matching fields are null. Without a result, "tileCount" and "splitTileCount" are 0 and
     * "candidateSummaries" is an empty list rather than null.
     */
    fun planPayload(
        planType: String,
        requestedSize: Int? = null,
        result: PackingPlanResult? = null,
        routeKey: ModelRouteKey? = null,
        fallbackReason: String? = null,
        packingPlanDurationMs: Long? = null,
        composeMetrics: Map<String, Any?>? = null
    ): Map<String, Any?> {
        // Both the manifest and the summaries are null whenever the result is null, so later uses
        // of them go through safe calls.
        val manifest = result?.manifest
        val summaries = result?.candidateSummaries
        // Keys that successPayload reads back from the context's plan are "packingPlanDurationMs"
        // and "composeMetrics", and the second must hold a map with "totalMs". "splitTileCount"
        // counts only the tiles that have a split group id: 5 tiles with 2 of them split give 2.
        return linkedMapOf(
            "planType" to planType,
            "requestedSize" to requestedSize,
            "decision" to result?.decision?.name,
            "routeKey" to routeKey?.wireValue,
            "canvasSize" to manifest?.canvasSize,
            "scaleMode" to manifest?.scaleMode,
            "globalScale" to manifest?.globalScale,
            "canonicalFrame" to manifest?.canonicalFrame?.let { canonicalFramePayload(it) },
            "tileCount" to (manifest?.tiles?.size ?: 0),
            "splitTileCount" to (manifest?.tiles?.count { it.splitGroupId != null } ?: 0),
            "fallbackReason" to fallbackReason,
            "packingPlanDurationMs" to packingPlanDurationMs,
            "composeMetrics" to composeMetrics,
            "manifest" to manifest?.let { manifestPayload(it) },
            "candidateSummaries" to (summaries?.map { candidateSummaryPayload(it) } ?: emptyList<Map<String, Any?>>())
        )
    }

    /**
     * Public access to the private box builder, so other callers can use the same box layout.
     */
    fun boxPayloadForDiagnostics(box: PackedGeometryBox): Map<String, Any?> = boxPayload(box)

    /**
     * Summarizes a metrics snapshot under a reason string. Each stats value is turned into a map
     * through asMap, per-route stats are turned into maps value by value, and the count-by-key
     * maps are passed through unchanged.
     */
    fun aggregatedPayload(reason: String, snapshot: PackedInferenceMetricsSnapshot): Map<String, Any?> {
        return linkedMapOf(
            "schemaVersion" to 1,
            "reason" to reason,
            "pipelineMode" to PIPELINE_MODE,
            "observationFrameCount" to snapshot.observationFrameCount,
            "droppedFrameCountByReason" to snapshot.droppedFrameCountByReason,
            "planCountByType" to snapshot.planCountByType,
            "preprocessFrameCount" to snapshot.preprocessFrameCount,
            "preprocessTotalMsStats" to snapshot.preprocessTotalMsStats.asMap(),
            "preprocessSampleMsStats" to snapshot.preprocessSampleMsStats.asMap(),
            "preprocessWhiteMaskMsStats" to snapshot.preprocessWhiteMaskMsStats.asMap(),
            "preprocessPixelStateScanMsStats" to snapshot.preprocessPixelStateScanMsStats.asMap(),
            "preprocessPrefixRebuildMsStats" to snapshot.preprocessPrefixRebuildMsStats.asMap(),
            "preprocessConnectedRegionsMsStats" to snapshot.preprocessConnectedRegionsMsStats.asMap(),
            "preprocessTrackMsStats" to snapshot.preprocessTrackMsStats.asMap(),
            "preprocessDensitySplitMsStats" to snapshot.preprocessDensitySplitMsStats.asMap(),
            "regionCountStats" to snapshot.regionCountStats.asMap(),
            "rawRegionCountStats" to snapshot.rawRegionCountStats.asMap(),
            "stableRegionCountStats" to snapshot.stableRegionCountStats.asMap(),
            "suppressedPointCountStats" to snapshot.suppressedPointCountStats.asMap(),
            "excludedPointCountStats" to snapshot.excludedPointCountStats.asMap(),
            "samplePointCountStats" to snapshot.samplePointCountStats.asMap(),
            "densitySplitParentCountStats" to snapshot.densitySplitParentCountStats.asMap(),
            "densitySplitChildCountStats" to snapshot.densitySplitChildCountStats.asMap(),
            "densitySplitRejectedChildCountStats" to snapshot.densitySplitRejectedChildCountStats.asMap(),
            "totalRegionAreaStats" to snapshot.totalRegionAreaStats.asMap(),
            "maxRegionAreaStats" to snapshot.maxRegionAreaStats.asMap(),
            "activeTrackCountStats" to snapshot.activeTrackCountStats.asMap(),
            "nativeMemoryBytesStats" to snapshot.nativeMemoryBytesStats.asMap(),
            "planDecisionCountByType" to snapshot.planDecisionCountByType,
            "fallbackCountByReason" to snapshot.fallbackCountByReason,
            "packingTotalMsStatsByRoute" to snapshot.packingTotalMsStatsByRoute.mapValues { it.value.asMap() },
            "packingPackMsStatsByRoute" to snapshot.packingPackMsStatsByRoute.mapValues { it.value.asMap() },
            "packingClearMsStatsByRoute" to snapshot.packingClearMsStatsByRoute.mapValues { it.value.asMap() }
        )
    }

    /**
     * Stores the card's bounds as a nested x, y, width and height map next to its label, original
     * label, confidence and class id.
     */
    private fun cardPayload(card: RecognizedCardModel): Map<String, Any?> {
        return linkedMapOf(
            "label" to card.label,
            "originalLabel" to card.originalLabel,
            "confidence" to card.confidence,
            "classId" to card.classId,
            "bounds" to linkedMapOf(
                "x" to card.bounds.x,
                "y" to card.bounds.y,
                "width" to card.bounds.width,
                "height" to card.bounds.height
            )
        )
    }

    /**
     * Flat version of a card for the detections list. "className" and "originalLabel" both come
     * from the original label, so they always hold the same value.
     */
    private fun detectionPayload(card: RecognizedCardModel): Map<String, Any?> {
        return linkedMapOf(
            "x" to card.bounds.x,
            "y" to card.bounds.y,
            "width" to card.bounds.width,
            "height" to card.bounds.height,
            "confidence" to card.confidence,
            "classId" to card.classId,
            "className" to card.originalLabel,
            "label" to card.label,
            "originalLabel" to card.originalLabel
        )
    }

    /**
     * The area box is null when the ack has none, and is otherwise laid out like every other box.
     */
    private fun specialAreaAckPayload(ack: SpecialAreaObservationAck): Map<String, Any?> {
        return linkedMapOf(
            "areaType" to ack.areaType,
            "timestampMs" to ack.timestampMs,
            "recognizedCount" to ack.recognizedCount,
            "supportCount" to ack.supportCount,
            "gateReason" to ack.gateReason,
            "areaBox" to ack.areaBox?.let { boxPayload(it) }
        )
    }

    /**
     * Tiles are cut to MAX_TILES while "tileCount" reports the full size; the canonical frame and
     * layout bounds are null when the manifest has none.
     */
    private fun manifestPayload(manifest: PackingManifest): Map<String, Any?> {
        return linkedMapOf(
            "canvasSize" to manifest.canvasSize,
            "scaleMode" to manifest.scaleMode,
            "globalScale" to manifest.globalScale,
            "canonicalFrame" to manifest.canonicalFrame?.let { canonicalFramePayload(it) },
            "layoutBounds" to manifest.layoutBounds?.let { boxPayload(it) },
            "canvasUtilization" to manifest.canvasUtilization,
            "tiles" to manifest.tiles.take(MAX_TILES).map { tilePayload(it) },
            "tileCount" to manifest.tiles.size
        )
    }

    /**
     * One map per packing candidate, including rejected ones with their reject reason, so the
     * payload shows why a canvas size was not chosen.
     */
    private fun candidateSummaryPayload(summary: PackingCandidateSummary): Map<String, Any?> {
        return linkedMapOf(
            "canvasSize" to summary.canvasSize,
            "accepted" to summary.accepted,
            "rejectReason" to summary.rejectReason,
            "minTileScale" to summary.minTileScale,
            "maxTileScale" to summary.maxTileScale,
            "tileCount" to summary.tileCount,
            "layoutBounds" to summary.layoutBounds?.let { boxPayload(it) },
            "canvasUtilization" to summary.canvasUtilization
        )
    }

    /**
     * Copies the canonical frame's class, side limits, fit scale, scale and clamped flag.
     */
    private fun canonicalFramePayload(frame: CanonicalPackingFrame): Map<String, Any?> {
        return linkedMapOf(
            "frameClass" to frame.frameClass,
            "longSideLimit" to frame.longSideLimit,
            "shortSideLimit" to frame.shortSideLimit,
            "fitScale" to frame.fitScale,
            "scale" to frame.scale,
            "clamped" to frame.clamped
        )
    }

    /**
     * Each tile keeps both its source box and its packed box, along with its split, track and
     * overlay fields, so a packed position can be traced back to its source region.
     */
    private fun tilePayload(tile: PackedTile): Map<String, Any?> {
        return linkedMapOf(
            "tileId" to tile.tileId,
            "sourceRegionId" to tile.sourceRegionId,
            "sourceBBox" to boxPayload(tile.sourceBBox),
            "packedBBox" to boxPayload(tile.packedBBox),
            "scale" to tile.scale,
            "splitGroupId" to tile.splitGroupId,
            "splitPart" to tile.splitPart,
            "trackId" to tile.trackId,
            "recordState" to tile.recordState,
            "regionSource" to tile.regionSource,
            "areaType" to tile.areaType,
            "observationId" to tile.observationId,
            "overlayGroupId" to tile.overlayGroupId,
            "overlayIndex" to tile.overlayIndex,
            "overlayCount" to tile.overlayCount,
            "overlayOverlapPx" to tile.overlayOverlapPx
        )
    }

    /**
     * The region box's left and top become "x" and "y"; width, height and area are copied as they
     * are.
     */
    private fun activeRegionPayload(region: PreprocessRegion): Map<String, Any?> {
        return linkedMapOf(
            "regionId" to region.regionId,
            "trackId" to region.trackId,
            "x" to region.bbox.left,
            "y" to region.bbox.top,
            "width" to region.bbox.width,
            "height" to region.bbox.height,
            "area" to region.bbox.area,
            "samplePointCount" to region.samplePointCount,
            "evidencePointCount" to region.evidencePointCount,
            "supportRatio" to region.supportRatio,
            "stableFrameCount" to region.stableFrameCount,
            "recordState" to region.recordState,
            "source" to region.source,
            "areaType" to region.areaType,
            "observationId" to region.observationId,
            "observationTimestampMs" to region.observationTimestampMs,
            "colorBootstrapRuleId" to region.colorBootstrapRuleId,
            "colorBootstrapCandidateBox" to region.colorBootstrapCandidateBox?.let { boxPayload(it) },
            "colorBootstrapAdjacentWhiteBox" to region.colorBootstrapAdjacentWhiteBox?.let { boxPayload(it) }
        )
    }

    /**
     * Writes both edges and sizes as the box reports them; nothing is computed here.
     */
    private fun boxPayload(box: PackedGeometryBox): Map<String, Any?> {
        return linkedMapOf(
            "left" to box.left,
            "top" to box.top,
            "right" to box.right,
            "bottom" to box.bottom,
            "width" to box.width,
            "height" to box.height
        )
    }

    /**
     * Copies the excluded rectangle's fields under x, y, width and height.
     */
    private fun rectPayload(rect: NativeRelativeRect): Map<String, Any?> {
        return linkedMapOf(
            "x" to rect.x,
            "y" to rect.y,
            "width" to rect.width,
            "height" to rect.height
        )
    }

    /**
     * Copies every threshold of a color rule, with nulls kept as they are, so a ring color can be
     * compared with the rule definition.
     */
    private fun colorRulePayload(rule: ActiveRegionColorRule): Map<String, Any?> {
        return linkedMapOf(
            "id" to rule.id,
            "rMin" to rule.rMin,
            "rMax" to rule.rMax,
            "gMin" to rule.gMin,
            "gMax" to rule.gMax,
            "bMin" to rule.bMin,
            "bMax" to rule.bMax,
            "maxChannelDelta" to rule.maxChannelDelta,
            "dominantChannel" to rule.dominantChannel,
            "minDominance" to rule.minDominance,
            "rMinusGMin" to rule.rMinusGMin,
            "rMinusGMax" to rule.rMinusGMax,
            "rMinusBMin" to rule.rMinusBMin,
            "rMinusBMax" to rule.rMinusBMax,
            "gMinusBMin" to rule.gMinusBMin,
            "gMinusBMax" to rule.gMinusBMax
        )
    }

    /**
     * Lists the overlay split settings, the hand-specific ratios and the overlay tile limit.
     */
    private fun overlaySplitPayload(config: OverlaySplitConfig): Map<String, Any?> {
        return linkedMapOf(
            "enabled" to config.enabled,
            "aspectRatioThreshold" to config.aspectRatioThreshold,
            "minWidthRatio" to config.minWidthRatio,
            "overlapPx" to config.overlapPx,
            "handAspectRatioThreshold" to config.handAspectRatioThreshold,
            "handMinWidthRatio" to config.handMinWidthRatio,
            "handMaxTileWidthRatio" to config.handMaxTileWidthRatio,
            "maxOverlayTiles" to config.maxOverlayTiles
        )
    }

    private fun nestedNumber(parent: Map<String, Any?>, firstKey: String, secondKey: String): Number {
        val nested = parent[firstKey] as? Map<*, *> ?: return 0
        return nested[secondKey] as? Number ?: 0
    }

    /**
     * Returns the value of the first key, in argument order, whose value is non-null, or null when
     * none is found. With only "input_width" set to 640, the keys "modelInputWidth", "inputWidth"
     * and "input_width" give 640.
     */
    private fun firstRouteValue(routeModel: Map<String, Any?>, vararg keys: String): Any? {
        return keys.firstNotNullOfOrNull { key -> routeModel[key] }
    }
}
