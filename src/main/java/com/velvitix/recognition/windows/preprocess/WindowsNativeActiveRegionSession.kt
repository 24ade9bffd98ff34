/*
 * Wraps a handle to a native preprocessing session and forwards frames and area queries to it
 * through JNI. The private constructor calls nativeCreate while initialising the handle field, so
 * instances come only from createOrNull, which loads the native library first and returns null on
 * a LinkageError. Each public query checks that the handle is non-zero. It then flattens its
 * Kotlin config objects into primitive arrays and calls the matching external function, passing
 * the same handle each time so the native side can keep state between calls. close zeroes the
 * handle before releasing it, so any later query fails its check and reset does nothing.
 */
package com.velvitix.recognition.windows.preprocess

import com.velvitix.recognition.core.preprocess.HandColorBootstrapScanConfig
import com.velvitix.recognition.core.preprocess.HandColorBootstrapScanResult
import com.velvitix.recognition.core.preprocess.NativePreprocessConfig
import com.velvitix.recognition.core.preprocess.NativeRelativeRect
import com.velvitix.recognition.core.preprocess.PreprocessFrame
import com.velvitix.recognition.core.preprocess.SpecialAreaRequest
import com.velvitix.recognition.core.preprocess.WhiteComponentConnectionFrame
import com.velvitix.recognition.windows.capture.WindowsCoreNativeLibrary
import com.velvitix.recognition.windows.frame.FrameImage

class WindowsNativeActiveRegionSession private constructor() : AutoCloseable {
    /**
     * Set once by nativeCreate during construction and zeroed by close; every method treats zero
     * as released.
     */
    private var handle: Long = nativeCreate()

    fun update(
        frame: FrameImage,
        frameIndex: Long,
        config: NativePreprocessConfig,
    ): PreprocessFrame {
        // Throws IllegalStateException once close has run.
        check(handle != 0L) { "native preprocess session released" }
        // The native call runs inside readPixels and its PreprocessFrame is returned as is; width,
        // height and rowStride are passed alongside pixels to describe the byte layout.
        // negativeUiRingRuleIds and negativeUiRingColorRules are both mapped from the same list in
        // the same order, so id i belongs to the 16-int block starting at i * 16.
        return frame.readPixels { pixels ->
            nativeUpdate(
                handle = handle,
                pixels = pixels,
                width = frame.width,
                height = frame.height,
                stride = frame.rowStride,
                frameIndex = frameIndex,
                timestampMs = frame.timestampMs,
                sampleLongSidePoints = config.sampleLongSidePoints,
                holdSeconds = config.holdSeconds,
                suppressionPropagationSeconds = config.suppressionPropagationSeconds,
                cooldownSeconds = config.cooldownSeconds,
                minRegionAreaPx = config.minRegionAreaPx,
                minRegionSamplePoints = config.minRegionSamplePoints,
                stableMinSupportRatio = config.stableMinSupportRatio,
                regionConfirmFrames = config.regionConfirmFrames,
                horizontalMergeGapSamplePoints = config.horizontalMergeGapSamplePoints,
                maxTracks = config.maxTracks,
                missingGraceFrames = config.missingGraceFrames,
                trackTtlFrames = config.trackTtlFrames,
                evidenceEnabled = config.evidenceEnabled,
                evidenceMinPoints = config.evidenceMinPoints,
                evidenceApplyToHand = config.evidenceApplyToHand,
                evidenceColorRules = config.effectiveEvidenceColorRules.toNativeColorRuleArray(),
                excludedRects = config.excludedRects.toNativeArray(),
                activeColorRules = config.activeColorRules.toNativeColorRuleArray(),
                negativeUiRingRuleIds = config.negativeUiRingRules.map { it.id }.toTypedArray(),
                negativeUiRingColorRules = config.negativeUiRingRules.map { it.ringColor }.toNativeColorRuleArray(),
            )
        }
    }

    /**
     * Takes no pixels, so the native side can only work from whatever this handle already holds.
     */
    fun detectSpecialAreaRegions(
        frameIndex: Long,
        timestampMs: Long,
        request: SpecialAreaRequest,
    ): PreprocessFrame {
        // Same released-session guard as update.
        check(handle != 0L) { "native preprocess session released" }
        return nativeDetectSpecialAreaRegions(
            handle = handle,
            frameIndex = frameIndex,
            timestampMs = timestampMs,
            areaType = request.areaType,
            source = request.source,
            area = request.area.toNativeArray(),
        )
    }

    fun detectWhiteComponentConnections(
        frameIndex: Long,
        timestampMs: Long,
        handArea: NativeRelativeRect,
        playAreas: Map<String, NativeRelativeRect>,
    ): WhiteComponentConnectionFrame {
        check(handle != 0L) { "native preprocess session released" }
        // Sorting by key makes the order deterministic, and both arrays come from this one list so
        // they stay aligned. Example: {"b": r1, "a": r2} gives types ["a", "b"] and areas [r2.x,
        // r2.y, r2.width, r2.height, r1.x, ...].
        val ordered = playAreas.entries.sortedBy { it.key }
        return nativeDetectWhiteComponentConnections(
            handle = handle,
            frameIndex = frameIndex,
            timestampMs = timestampMs,
            handArea = handArea.toNativeArray(),
            playAreaTypes = ordered.map { it.key }.toTypedArray(),
            playAreas = ordered.map { it.value }.toNativeArray(),
        )
    }

    /**
     * Like the other area queries, it reads no pixels of its own and relies on state held by the
     * handle.
     */
    fun detectHandColorCandidates(
        frameIndex: Long,
        timestampMs: Long,
        handArea: NativeRelativeRect,
        config: HandColorBootstrapScanConfig,
    ): HandColorBootstrapScanResult {
        check(handle != 0L) { "native preprocess session released" }
        // ruleIds and colorRules are built from config.rules in the same order, so rule i's id
        // lines up with the 16 ints at offset i * 16.
        return nativeDetectHandColorCandidates(
            handle = handle,
            frameIndex = frameIndex,
            timestampMs = timestampMs,
            handArea = handArea.toNativeArray(),
            isGuandanLike = config.isGuandanLike,
            minRuleHitPoints = config.minRuleHitPoints,
            maxHorizontalGapSamplePoints = config.maxHorizontalGapSamplePoints,
            minAdjacentPointCount = config.minAdjacentPointCount,
            maxVerticalOverflowSamplePoints = config.maxVerticalOverflowSamplePoints,
            candidateMergeGapSamplePoints = config.candidateMergeGapSamplePoints,
            candidateMergeMinRowOverlap = config.candidateMergeMinRowOverlap,
            ruleIds = config.rules.map { it.id }.toTypedArray(),
            colorRules = config.rules.toNativeColorRuleArray(),
        )
    }

    /**
     * After close the handle is zero and this does nothing instead of throwing.
     */
    fun reset() {
        if (handle != 0L) {
            nativeReset(handle)
        }
    }

    override fun close() {
        // The field is cleared before the native release, so a second close sees zero and never
        // releases the same handle twice.
        val current = handle
        handle = 0L
        if (current != 0L) nativeRelease(current)
    }

    /**
     * Instance-bound JNI entry point; if its symbol cannot be linked, the resulting LinkageError
     * surfaces from the constructor and createOrNull catches it.
     */
    private external fun nativeCreate(): Long

    private external fun nativeUpdate(
        handle: Long,
        pixels: ByteArray,
        width: Int,
        height: Int,
        stride: Int,
        frameIndex: Long,
        timestampMs: Long,
        sampleLongSidePoints: Int,
        holdSeconds: Double,
        suppressionPropagationSeconds: Double,
        cooldownSeconds: Double,
        minRegionAreaPx: Int,
        minRegionSamplePoints: Int,
        stableMinSupportRatio: Double,
        regionConfirmFrames: Int,
        horizontalMergeGapSamplePoints: Int,
        maxTracks: Int,
        missingGraceFrames: Int,
        trackTtlFrames: Int,
        evidenceEnabled: Boolean,
        evidenceMinPoints: Int,
        evidenceApplyToHand: Boolean,
        evidenceColorRules: IntArray,
        excludedRects: DoubleArray,
        activeColorRules: IntArray,
        negativeUiRingRuleIds: Array<String>,
        negativeUiRingColorRules: IntArray,
    ): PreprocessFrame

    private external fun nativeReset(handle: Long)

    private external fun nativeRelease(handle: Long)

    private external fun nativeDetectSpecialAreaRegions(
        handle: Long,
        frameIndex: Long,
        timestampMs: Long,
        areaType: String,
        source: String,
        area: DoubleArray,
    ): PreprocessFrame

    private external fun nativeDetectWhiteComponentConnections(
        handle: Long,
        frameIndex: Long,
        timestampMs: Long,
        handArea: DoubleArray,
        playAreaTypes: Array<String>,
        playAreas: DoubleArray,
    ): WhiteComponentConnectionFrame

    private external fun nativeDetectHandColorCandidates(
        handle: Long,
        frameIndex: Long,
        timestampMs: Long,
        handArea: DoubleArray,
        isGuandanLike: Boolean,
        minRuleHitPoints: Int,
        maxHorizontalGapSamplePoints: Int,
        minAdjacentPointCount: Int,
        maxVerticalOverflowSamplePoints: Int,
        candidateMergeGapSamplePoints: Int,
        candidateMergeMinRowOverlap: Int,
        ruleIds: Array<String>,
        colorRules: IntArray,
    ): HandColorBootstrapScanResult

    companion object {
        /**
         * Only a LinkageError, such as UnsatisfiedLinkError from loading or binding, becomes null;
         * any other exception from ensureLoaded or nativeCreate propagates to the caller.
         */
        fun createOrNull(): WindowsNativeActiveRegionSession? {
            return try {
                WindowsCoreNativeLibrary.ensureLoaded()
                WindowsNativeActiveRegionSession()
            } catch (_: LinkageError) {
                null
            }
        }
    }
}
