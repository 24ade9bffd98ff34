package com.velvitix.recognition.core.preprocess

/**
 * Parsed ring rules plus invalidCount; private, so visible only in this file.
 */
private data class ParsedNegativeUiRingRules(
    val rules: List<NegativeUiRingRule>,
    val invalidCount: Int
)
