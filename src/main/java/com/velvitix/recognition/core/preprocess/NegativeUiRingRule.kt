/*
 * Pairs a rule identifier with the color rule that describes its ring.
 */
package com.velvitix.recognition.core.preprocess

data class NegativeUiRingRule(
    val id: String,
    val ringColor: ActiveRegionColorRule
)
