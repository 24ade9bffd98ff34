/*
 * Flattens rectangles and color rules into primitive arrays in the layouts that the session's
 * external functions take. Each rectangle becomes four doubles in x, y, width, height order. Each
 * color rule becomes a fixed block of 16 ints, with sentinels marking optional fields that are
 * absent.
 */
package com.velvitix.recognition.windows.preprocess

import com.velvitix.recognition.core.preprocess.ActiveRegionColorRule
import com.velvitix.recognition.core.preprocess.NativeRelativeRect

/**
 * Fills absent channel-difference bounds in slots 10 through 15, a different marker from the -1
 * used for absent values in slots 6 and 8.
 */
private const val COLOR_DIFFERENCE_UNSET = -1000

/**
 * Rule i occupies ints i * 16 to i * 16 + 15; for example, rule 2 starts at 32 and its gMinusBMax
 * sits at 47.
 */
private const val ACTIVE_COLOR_RULE_NATIVE_STRIDE = 16

internal fun NativeRelativeRect.toNativeArray(): DoubleArray =
    doubleArrayOf(x, y, width, height)

/**
 * Two rects produce eight doubles, and an empty list produces an empty array.
 */
internal fun List<NativeRelativeRect>.toNativeArray(): DoubleArray =
    flatMap { listOf(it.x, it.y, it.width, it.height) }.toDoubleArray()

// Packs each rule into ACTIVE_COLOR_RULE_NATIVE_STRIDE ints; slot 9 stays 0.
internal fun List<ActiveRegionColorRule>.toNativeColorRuleArray(): IntArray {
    val output = IntArray(size * ACTIVE_COLOR_RULE_NATIVE_STRIDE)
    forEachIndexed { index, rule ->
        val offset = index * ACTIVE_COLOR_RULE_NATIVE_STRIDE
        output[offset] = rule.rMin
        output[offset + 1] = rule.rMax
        output[offset + 2] = rule.gMin
        output[offset + 3] = rule.gMax
        output[offset + 4] = rule.bMin
        output[offset + 5] = rule.bMax
        // A null maxChannelDelta is sent as -1.
        output[offset + 6] = rule.maxChannelDelta ?: -1
        // Only the exact lowercase strings map to 0, 1 or 2; anything else, such as "R", is sent
        // as -1.
        output[offset + 7] = when (rule.dominantChannel) {
            "r" -> 0
            "g" -> 1
            "b" -> 2
            else -> -1
        }
        output[offset + 8] = rule.minDominance ?: -1
        output[offset + 10] = rule.rMinusGMin ?: COLOR_DIFFERENCE_UNSET
        output[offset + 11] = rule.rMinusGMax ?: COLOR_DIFFERENCE_UNSET
        output[offset + 12] = rule.rMinusBMin ?: COLOR_DIFFERENCE_UNSET
        output[offset + 13] = rule.rMinusBMax ?: COLOR_DIFFERENCE_UNSET
        output[offset + 14] = rule.gMinusBMin ?: COLOR_DIFFERENCE_UNSET
        output[offset + 15] = rule.gMinusBMax ?: COLOR_DIFFERENCE_UNSET
    }
    // An empty rule list yields a zero-length array.
    return output
}
