/*
 * Decides per frame whether a dealer-hand crop is admitted to inference, using baseline and timing
 * state that only acknowledgeRecognition sets and reset clears. evaluate reads that state, picks
 * the first matching reason, and advances the probe clock only when a periodic full probe fires.
 * Every public method is synchronized on the instance, so the three fields change together.
 */
package com.velvitix.recognition.core.preprocess

/**
 * Dealer-hand crop admission into real ROI inference.
 *
 * A recognized ACK creates the baseline. Fast scan and fixed 1fps game frames bypass the gate,
 * as do frames without a baseline. Otherwise full-hand cards are probed only when the recognized
 * card-support count grows past the threshold or a low-frequency full probe is due.
 */
class DealerHandInferenceGate(
    private val supportGrowthThreshold: Int = DEFAULT_SUPPORT_GROWTH_THRESHOLD,
    private val fullProbeIntervalMs: Long = DEFAULT_FULL_PROBE_INTERVAL_MS
) {
    data class Decision(
        val includeInInference: Boolean,
        val reason: String,
        val supportCount: Int,
        val baselineSupportCount: Int?,
        val supportDelta: Int?,
        val fastScan: Boolean
    )

    /**
     * Null until acknowledgeRecognition succeeds; while null, every frame that is not bypassed is
     * admitted with no_baseline.
     */
    private var baselineSupportCount: Int? = null
    private var lastRecognizedAckTimestampMs: Long? = null
    /**
     * Once set, this replaces the ACK time as the reference, so full probes repeat every interval
     * even without new ACKs.
     */
    private var lastFullProbeAttemptTimestampMs: Long? = null

    @Synchronized
    fun evaluate(
        timestampMs: Long,
        supportCount: Int,
        fastScan: Boolean,
        fixedOneFpsBypass: Boolean = false
    ): Decision {
        val support = supportCount.coerceAtLeast(0)
        val baseline = baselineSupportCount
        // Null when no baseline exists; for example, baseline 40 and support 170 give a delta of
        // 130.
        val delta = baseline?.let { support - it }

        // The first matching branch wins, so bypasses outrank the probe and growth checks; with
        // the default threshold, baseline 40 needs support of 141 or more to count as growth.
        val reason = when {
            fastScan ->
                REASON_FAST_SCAN_BYPASS
            fixedOneFpsBypass ->
                REASON_FIXED_1FPS_GAME_BYPASS
            baseline == null ->
                REASON_NO_BASELINE
            isFullProbeDue(timestampMs) ->
                REASON_FULL_PROBE_5S
            support > baseline + supportGrowthThreshold ->
                REASON_SUPPORT_GROWTH
            else ->
                REASON_SUPPORT_NOT_GROWN
        }
        // Every reason except support_not_grown admits the frame, including both bypasses and
        // no_baseline.
        val include = reason != REASON_SUPPORT_NOT_GROWN
        if (reason == REASON_FULL_PROBE_5S && include) {
            lastFullProbeAttemptTimestampMs = timestampMs
        }
        return Decision(
            includeInInference = include,
            reason = reason,
            supportCount = support,
            baselineSupportCount = baseline,
            supportDelta = delta,
            fastScan = fastScan
        )
    }

    @Synchronized
    fun acknowledgeRecognition(timestampMs: Long, supportCount: Int?, recognizedCount: Int): Boolean {
        // Returns false and keeps any earlier baseline when nothing was recognized or support is
        // unknown.
        if (recognizedCount <= 0 || supportCount == null) {
            return false
        }
        // The last probe time is not cleared, so an earlier probe still governs when the next one
        // is due.
        baselineSupportCount = supportCount.coerceAtLeast(0)
        lastRecognizedAckTimestampMs = timestampMs
        return true
    }

    @Synchronized
    fun reset() {
        baselineSupportCount = null
        lastRecognizedAckTimestampMs = null
        lastFullProbeAttemptTimestampMs = null
    }

    private fun isFullProbeDue(timestampMs: Long): Boolean {
        // Uses the last probe time before the ACK time, and reports no probe due when neither
        // exists; for example, an ACK at 1000 makes a probe due at 6000 or later with the 5000 ms
        // default.
        val authorized = lastFullProbeAttemptTimestampMs ?: lastRecognizedAckTimestampMs ?: return false
        return timestampMs - authorized >= fullProbeIntervalMs
    }

    companion object {
        const val DEFAULT_SUPPORT_GROWTH_THRESHOLD: Int = 100
        const val DEFAULT_FULL_PROBE_INTERVAL_MS: Long = 5_000L
        const val REASON_FAST_SCAN_BYPASS = "fast_scan_bypass"
        const val REASON_NO_BASELINE = "no_baseline"
        const val REASON_FULL_PROBE_5S = "full_probe_5s"
        const val REASON_SUPPORT_GROWTH = "support_growth"
        const val REASON_SUPPORT_NOT_GROWN = "support_not_grown"
        const val REASON_FIXED_1FPS_GAME_BYPASS = "fixed_1fps_game_bypass"
    }
}
