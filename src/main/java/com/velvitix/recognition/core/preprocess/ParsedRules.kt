package com.velvitix.recognition.core.preprocess

/**
 * Parsed color rules plus invalidCount; private top-level, so usable only here.
 */
private data class ParsedRules(
    val rules: List<ActiveRegionColorRule>,
    val invalidCount: Int
)
