/*
 * Wraps a list of white-component connection summaries as one value.
 */
package com.velvitix.recognition.core.preprocess

data class WhiteComponentConnectionFrame(
    val components: List<WhiteComponentConnectionSummary>,
)
