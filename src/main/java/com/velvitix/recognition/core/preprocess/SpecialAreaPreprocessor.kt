/*
 * Runs the injected detector on special screen areas at a fixed cadence and tracks, for each area
 * type, whether a scan is still waiting to be acknowledged. maybeDetect decides for each request
 * whether to scan: the cadence must have elapsed, an acknowledgement must be pending, or a
 * dealer_hand scan must be forced. A scan that awaits acknowledgement is repeated on every call
 * until acknowledge clears it. dealer_hand scans also pass through DealerHandInferenceGate, which
 * acknowledgeRecognized feeds. All per-area state sits in one map guarded by the object's monitor
 * and is pruned to the requested types on each call.
 */
package com.velvitix.recognition.core.preprocess

class SpecialAreaPreprocessor(
    private val cadenceMs: Long = 1000L,
    private val dealerHandGate: DealerHandInferenceGate = DealerHandInferenceGate(),
    private val detector: (frameIndex: Long, timestampMs: Long, SpecialAreaRequest) -> PreprocessFrame,
) {
    /**
     * lastAckTimestampMs is set only by acknowledge, and lastNonAwaitingScanTimestampMs only by a
     * scan that does not await acknowledgement. The attempt fields describe the current run of
     * unacknowledged scans.
     */
    private data class AreaState(
        var lastAckTimestampMs: Long? = null,
        var lastNonAwaitingScanTimestampMs: Long? = null,
        var awaitingAck: Boolean = false,
        var firstAttemptTimestampMs: Long? = null,
        var lastAttemptTimestampMs: Long? = null,
        var attemptCount: Int = 0,
    )

    private val stateByAreaType = LinkedHashMap<String, AreaState>()

    @Synchronized
    fun maybeDetect(
        frameIndex: Long,
        timestampMs: Long,
        requests: List<SpecialAreaRequest>,
        forceDealerHandReason: String? = null,
        gameContext: PreprocessGameContext? = null,
    ): List<SpecialAreaOwnershipScan> {
        /**
         * With no requests, all area state and the gate baseline are dropped, so the next request
         * of any type counts as never scanned and runs immediately.
         */
        if (requests.isEmpty()) {
            stateByAreaType.clear()
            dealerHandGate.reset()
            return emptyList()
        }
        val requestedAreaTypes = requests.map(SpecialAreaRequest::areaType).toSet()
        /**
         * Types that are no longer requested lose their state, so if they come back they start
         * fresh and are due at once.
         */
        stateByAreaType.keys.retainAll(requestedAreaTypes)
        if ("dealer_hand" !in requestedAreaTypes) {
            dealerHandGate.reset()
        }

        return requests.map { request ->
            val state = stateByAreaType.getOrPut(request.areaType) { AreaState() }
            val isForcedDealerHandScan = request.areaType == "dealer_hand" && forceDealerHandReason != null
            // The cadence is measured from the later of the last acknowledgement and the last
            // completed non-awaiting scan. Example: cadence 1000, last ack at 5000, now 5800 gives
            // 800, which is not due; at 6000 the area is due. With neither timestamp set, the area
            // is always due.
            val lastCompletedAtMs = maxOfNullable(
                state.lastAckTimestampMs,
                state.lastNonAwaitingScanTimestampMs,
            )
            val dueForNextCycle = lastCompletedAtMs?.let { previousTs ->
                timestampMs - previousTs >= cadenceMs
            } ?: true
            // A pending acknowledgement forces a rescan on every call, whatever the cadence.
            val shouldScan = isForcedDealerHandScan || state.awaitingAck || dueForNextCycle
            if (!shouldScan) {
                // Awaiting areas never reach this branch, so reporting awaitingAck false with zero
                // attempts matches the state.
                return@map SpecialAreaOwnershipScan(
                    request = request,
                    triggered = false,
                    result = null,
                    reason = "cadence_waiting",
                    durationMs = 0L,
                    awaitingAck = false,
                    attemptCount = 0,
                    lastAckTimestampMs = state.lastAckTimestampMs,
                )
            }

            detectArea(
                frameIndex = frameIndex,
                timestampMs = timestampMs,
                request = request,
                state = state,
                forceScan = isForcedDealerHandScan,
                forceDealerHandReason = forceDealerHandReason,
                gameContext = gameContext,
            )
        }
    }

    @Synchronized
    fun acknowledge(
        areaTypes: Collection<String>,
        timestampMs: Long,
    ) {
        // Blank and repeated types are skipped. A type with no state yet still gets an entry, so
        // its cadence counts from this acknowledgement.
        areaTypes
            .filter(String::isNotBlank)
            .distinct()
            .forEach { areaType ->
                val state = stateByAreaType.getOrPut(areaType) { AreaState() }
                state.lastAckTimestampMs = timestampMs
                state.lastNonAwaitingScanTimestampMs = null
                state.awaitingAck = false
                state.firstAttemptTimestampMs = null
                state.lastAttemptTimestampMs = null
                state.attemptCount = 0
            }
    }

    @Synchronized
    fun acknowledgeRecognized(ack: SpecialAreaObservationAck): Boolean {
        if (ack.areaType != "dealer_hand") return false
        return dealerHandGate.acknowledgeRecognition(
            timestampMs = ack.timestampMs,
            supportCount = ack.supportCount,
            recognizedCount = ack.recognizedCount,
        )
    }

    @Synchronized
    fun reset() {
        stateByAreaType.clear()
        dealerHandGate.reset()
    }

    private fun detectArea(
        frameIndex: Long,
        timestampMs: Long,
        request: SpecialAreaRequest,
        state: AreaState,
        forceScan: Boolean,
        forceDealerHandReason: String?,
        gameContext: PreprocessGameContext?,
    ): SpecialAreaOwnershipScan {
        // Read before any state changes, so the code can tell a new run of attempts from a retry.
        val wasAwaitingAck = state.awaitingAck
        val skipReason = when {
            // A forced scan's reason takes precedence over the retry reason.
            forceScan -> forceDealerHandReason ?: "forced_scan"
            wasAwaitingAck -> "awaiting_ack_retry"
            else -> "scanned"
        }
        // Wall-clock time is used only to measure the detector's duration, separately from the
        // frame timestamp.
        val startedAtMs = System.currentTimeMillis()
        val frame = detector(frameIndex, timestampMs, request)
        val mergedFrame = frame.mergeDealerHandRegionsIfNeeded(request)
        // Support is counted after horizontal merging, so the gate sees the final regions.
        val supportCount = mergedFrame.regions.sumOf { it.samplePointCount }
        val dealerHandDecision = if (request.areaType == "dealer_hand") {
            dealerHandGate.evaluate(
                timestampMs = timestampMs,
                supportCount = supportCount,
                fastScan = forceScan,
                fixedOneFpsBypass = matchesFixedDealerHandOneFpsGame(gameContext),
            )
        } else {
            // Non-dealer areas bypass the gate and are always included in inference.
            DealerHandInferenceGate.Decision(
                includeInInference = true,
                reason = skipReason,
                supportCount = supportCount,
                baselineSupportCount = null,
                supportDelta = null,
                fastScan = false,
            )
        }
        // A dealer_hand scan awaits acknowledgement only if the gate includes it and at least one
        // region was found. Every other area always awaits acknowledgement.
        val awaitAck = if (request.areaType == "dealer_hand") {
            dealerHandDecision.includeInInference && mergedFrame.regions.isNotEmpty()
        } else {
            true
        }
        if (awaitAck) {
            // The count is reset when a new run starts and then incremented, so the first attempt
            // reports 1 and each retry adds one.
            if (!wasAwaitingAck) {
                state.firstAttemptTimestampMs = timestampMs
                state.attemptCount = 0
            }
            state.awaitingAck = true
            state.lastAttemptTimestampMs = timestampMs
            state.attemptCount += 1
            state.lastNonAwaitingScanTimestampMs = null
        } else {
            state.awaitingAck = false
            state.firstAttemptTimestampMs = null
            state.lastAttemptTimestampMs = null
            state.attemptCount = 0
            // Without a pending acknowledgement, the next cadence window counts from this scan.
            state.lastNonAwaitingScanTimestampMs = timestampMs
        }
        return SpecialAreaOwnershipScan(
            request = request,
            triggered = true,
            result = mergedFrame,
            reason = skipReason,
            durationMs = System.currentTimeMillis() - startedAtMs,
            awaitingAck = state.awaitingAck,
            attemptCount = state.attemptCount,
            firstAttemptTimestampMs = state.firstAttemptTimestampMs,
            lastAttemptTimestampMs = state.lastAttemptTimestampMs,
            lastAckTimestampMs = state.lastAckTimestampMs,
            includeInInference = dealerHandDecision.includeInInference,
            gateReason = dealerHandDecision.reason,
            supportCount = dealerHandDecision.supportCount,
            baselineSupportCount = dealerHandDecision.baselineSupportCount,
            supportDelta = dealerHandDecision.supportDelta,
            fastScan = dealerHandDecision.fastScan,
        )
    }

    /**
     * Returns the larger of two timestamps, or whichever one is non-null, or null if both are
     * null.
     */
    private fun maxOfNullable(first: Long?, second: Long?): Long? {
        return when {
            first == null -> second
            second == null -> first
            else -> maxOf(first, second)
        }
    }

    private fun matchesFixedDealerHandOneFpsGame(context: PreprocessGameContext?): Boolean {
        // A missing context never bypasses the gate. Otherwise a substring match on either the
        // game name or the game mode is enough.
        val resolved = context ?: return false
        return resolved.gameName.contains(FIXED_DEALER_HAND_ONE_FPS_KEYWORD) ||
            resolved.gameMode.contains(FIXED_DEALER_HAND_ONE_FPS_KEYWORD)
    }

    private companion object {
        const val FIXED_DEALER_HAND_ONE_FPS_KEYWORD = "干瞪眼"
    }
}

/**
 * dealer_hand 区域化简:
 *  - 若同一 source / areaType 切出多块区域, 交给 SpecialAreaHorizontalRegionMerger 做水平合并。
 *  - 其余区域原样保留, 合并后按 top / left / regionId 重新排序, 并更新区域数与证据点统计。
 */
internal fun PreprocessFrame.mergeDealerHandRegionsIfNeeded(request: SpecialAreaRequest): PreprocessFrame {
    // Requests other than dealer_hand, and frames with at most one region, are returned unchanged.
    if (!request.isDealerHand || regions.size <= 1) return this

    val mergeable = regions.filter { region ->
        region.source == request.source && region.areaType == request.areaType
    }
    if (mergeable.size <= 1) return this

    val merged = SpecialAreaHorizontalRegionMerger.merge(mergeable, frameWidth, sampleCols)
    // If the merger returns an equal list, nothing was merged, so the original frame is kept and
    // the counts are not recomputed.
    if (merged == mergeable) return this

    val passthrough = regions.filterNot { region ->
        region.source == request.source && region.areaType == request.areaType
    }
    val sortedRegions = (passthrough + merged).sortedWith(
        compareBy<PreprocessRegion> { it.bbox.top }
            .thenBy { it.bbox.left }
            .thenBy { it.regionId }
    )
    // Raw and stable region counts are both set to the post-merge total. Example: three mergeable
    // regions merged into one, plus two passthrough regions, gives 3.
    val regionCount = merged.size + passthrough.size
    return copy(
        regions = sortedRegions,
        rawRegionCount = regionCount,
        stableRegionCount = regionCount,
        evidencePointCountTotal = (merged + passthrough).sumOf { it.evidencePointCount },
        evidenceMaxPointCount = (merged + passthrough).maxOfOrNull { it.evidencePointCount } ?: 0,
    )
}
