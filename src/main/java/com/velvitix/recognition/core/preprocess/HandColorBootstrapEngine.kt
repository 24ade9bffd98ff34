/*
 * Decides when hand regions should be observed, turns accepted color-scan candidates into
 * preprocess regions, and later checks recognized cards against those candidates to activate color
 * rules. onGameDetected opens a short budget of initial observations that shouldObserveHand
 * spends, while several hand regions trigger throttled observations on their own.
 * buildBootstrapRegions records one pending entry per accepted candidate, and
 * acknowledgeRecognitions consumes every pending entry in one call, returning a result per entry
 * and firing onRuleActivated once per matched rule. The top-level box helpers supply the pixel
 * geometry for that matching.
 */
package com.velvitix.recognition.core.preprocess

import com.velvitix.recognition.core.inference.RecognizedCardModel
import kotlin.math.roundToInt

/**
 * Integer division truncates, so a box from 1 to 4 has center 2.
 */
val PackedGeometryBox.centerX: Int get() = (left + right) / 2

val PackedGeometryBox.centerY: Int get() = (top + bottom) / 2

/**
 * Grows each side by px; a negative px shrinks the box instead.
 */
fun PackedGeometryBox.expand(px: Int): PackedGeometryBox =
    PackedGeometryBox(left - px, top - px, right + px, bottom + px)

/**
 * All four edges count as inside, whereas intersects uses strict comparisons, so boxes that only
 * touch do not intersect.
 */
fun PackedGeometryBox.contains(x: Int, y: Int): Boolean =
    x >= left && x <= right && y >= top && y <= bottom

fun PackedGeometryBox.intersects(other: PackedGeometryBox): Boolean =
    left < other.right && right > other.left && top < other.bottom && bottom > other.top

/**
 * Treats bounds as fractions of the frame: x 0.25 and width 0.5 on a 640-wide frame give left 160
 * and right 480.
 */
fun RecognizedCardModel.toPixelBox(
    frameWidth: Int,
    frameHeight: Int,
): PackedGeometryBox = PackedGeometryBox(
    left = (bounds.x * frameWidth).roundToInt(),
    top = (bounds.y * frameHeight).roundToInt(),
    right = ((bounds.x + bounds.width) * frameWidth).roundToInt(),
    bottom = ((bounds.y + bounds.height) * frameHeight).roundToInt(),
)

/**
 * The defaults allow three initial observations after each game detection, space multiple-hand
 * observations at least 500 ms apart, and pad candidate boxes by 4 px when matching recognitions.
 */
class HandColorBootstrapEngine(
    private val firstObservationLimit: Int = 3,
    private val multipleHandObservationMinIntervalMs: Long = 500L,
    private val candidatePaddingPx: Int = 4,
    private val onRuleActivated: (PreprocessGameContext?, String) -> Unit = { _, _ -> }
) {
    data class ObserveDecision(
        val observe: Boolean,
        val reason: String
    )

    data class BootstrapRegions(
        val regions: List<PreprocessRegion>,
        val pendingRuleIds: List<String>
    )

    data class AckResult(
        val observationId: String,
        val ruleId: String,
        val candidateRect: PackedGeometryBox,
        val mergedInferenceRect: PackedGeometryBox,
        val recognizedItemCountInCandidateRect: Int,
        val activated: Boolean,
        val rejectReason: String?
    )

    // Starting at Int.MAX_VALUE means no initial observations happen until onGameDetected sets it
    // to 0.
    private var observationsAfterGameDetected = Int.MAX_VALUE
    // Only passed to onRuleActivated; onGameDetected keeps it and reset clears it.
    private var currentContext: PreprocessGameContext? = null
    private var lastMultipleHandObservationTimestampMs: Long? = null
    // Filled by buildBootstrapRegions and emptied in full by acknowledgeRecognitions,
    // onGameDetected and reset.
    private val pendingByObservationId = linkedMapOf<String, Pending>()

    fun onGameDetected(timestampMs: Long) {
        observationsAfterGameDetected = 0
        lastMultipleHandObservationTimestampMs = null
        pendingByObservationId.clear()
    }

    fun reset() {
        observationsAfterGameDetected = Int.MAX_VALUE
        currentContext = null
        lastMultipleHandObservationTimestampMs = null
        pendingByObservationId.clear()
    }

    fun setGameContext(context: PreprocessGameContext) {
        currentContext = context
    }

    fun shouldObserveHand(frameIndex: Long, timestampMs: Long, handRegionCount: Int): ObserveDecision {
        // Several hand regions are checked first and do not spend the initial budget; the
        // timestamp moves only on acceptance, so with 500 ms a call at 1000 passes, 1300 is
        // throttled and 1500 passes.
        if (handRegionCount > 1) {
            val last = lastMultipleHandObservationTimestampMs
            if (last != null && timestampMs - last < multipleHandObservationMinIntervalMs) {
                return ObserveDecision(false, "multiple_hand_regions_throttled")
            }
            lastMultipleHandObservationTimestampMs = timestampMs
            return ObserveDecision(true, "multiple_hand_regions")
        }
        // With a limit of 3, the first three single-hand calls after detection return true and the
        // fourth returns idle.
        if (observationsAfterGameDetected < firstObservationLimit) {
            observationsAfterGameDetected += 1
            return ObserveDecision(true, "game_detected_initial_observation")
        }
        return ObserveDecision(false, "idle")
    }

    fun buildBootstrapRegions(scan: HandColorBootstrapScanResult): BootstrapRegions {
        val accepted = scan.candidates.filter { it.accepted }
        val regions = accepted.mapIndexed { index, candidate ->
            val observationId = "${scan.observationId}:${candidate.ruleId}:$index"
            pendingByObservationId[observationId] = Pending(
                ruleId = candidate.ruleId,
                candidateRect = candidate.candidateBox,
                mergedInferenceRect = candidate.mergedInferenceBox,
                observationId = observationId,
                timestampMs = scan.timestampMs,
                frameWidth = scan.frameWidth,
                frameHeight = scan.frameHeight
            )
            // The region's bbox is the merged inference box, while the candidate and adjacent
            // white boxes travel alongside it for diagnostics.
            PreprocessRegion(
                regionId = "hand-color-${scan.frameIndex}-$index",
                trackId = null,
                bbox = candidate.mergedInferenceBox,
                supportRatio = 1.0,
                stableFrameCount = 1,
                recordState = "hand_observed",
                source = "hand_color_bootstrap",
                samplePointCount = candidate.hitPointCount,
                areaType = "dealer_hand",
                observationId = observationId,
                observationTimestampMs = scan.timestampMs,
                colorBootstrapRuleId = candidate.ruleId,
                colorBootstrapCandidateBox = candidate.candidateBox,
                colorBootstrapAdjacentWhiteBox = candidate.adjacentWhiteBox
            )
        }
        // A rule appears once per accepted candidate, so the list may repeat rule ids.
        return BootstrapRegions(regions, accepted.map { it.ruleId })
    }

    fun acknowledgeRecognitions(
        frameIndex: Long,
        timestampMs: Long,
        recognizedCards: List<RecognizedCardModel>
    ): List<AckResult> {
        if (pendingByObservationId.isEmpty()) return emptyList()
        val activatedRules = linkedSetOf<String>()
        val results = pendingByObservationId.values.map { pending ->
            val expandedCandidate = pending.candidateRect.expand(candidatePaddingPx)
            // A card counts when its pixel box overlaps the padded candidate or its center lies
            // inside it, using the frame size recorded at scan time.
            val count = recognizedCards.count { card ->
                val recognizedBox = card.toPixelBox(pending.frameWidth, pending.frameHeight)
                recognizedBox.intersects(expandedCandidate) || expandedCandidate.contains(recognizedBox.centerX, recognizedBox.centerY)
            }
            val activated = count > 0
            // The set's add returns false for a repeated rule, so the callback fires once per rule
            // per call even though every pending entry still gets a result.
            if (activated && activatedRules.add(pending.ruleId)) {
                onRuleActivated(currentContext, pending.ruleId)
            }
            AckResult(
                observationId = pending.observationId,
                ruleId = pending.ruleId,
                candidateRect = pending.candidateRect,
                mergedInferenceRect = pending.mergedInferenceRect,
                recognizedItemCountInCandidateRect = count,
                activated = activated,
                rejectReason = if (activated) null else "no_item_in_candidate_rect"
            )
        }
        // Each pending candidate gets exactly one chance: it is dropped after this call whether it
        // activated or not.
        pendingByObservationId.clear()
        return results
    }

    private data class Pending(
        val ruleId: String,
        val candidateRect: PackedGeometryBox,
        val mergedInferenceRect: PackedGeometryBox,
        val observationId: String,
        val timestampMs: Long,
        val frameWidth: Int,
        val frameHeight: Int
    )
}
