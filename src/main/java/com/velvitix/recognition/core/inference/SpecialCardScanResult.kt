/*
 * Pairs the merged pixel boxes of a special-card scan with its timing and count stats.
 */
package com.velvitix.recognition.core.inference

data class SpecialCardScanResult(
    val boxes: List<SpecialCardPixelBox>,
    val stats: SpecialCardScanStats,
)
