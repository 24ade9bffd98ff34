package com.velvitix.recognition.core.preprocess

/**
 * Parsed ring rules plus invalidCount; internal, so visible only inside this module.
 */
internal data class ParsedNegativeUiRingRules(
    val rules: List<NegativeUiRingRule>,
    val invalidCount: Int
)
