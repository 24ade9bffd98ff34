package com.velvitix.recognition.core.preprocess

/**
 * Parsed color rules plus invalidCount; internal, so usable only inside this module.
 */
internal data class ParsedRules(
    val rules: List<ActiveRegionColorRule>,
    val invalidCount: Int
)
