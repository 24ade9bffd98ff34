/*
 * Pairs one component identifier with its list of connected area-type names.
 */
package com.velvitix.recognition.core.preprocess

data class WhiteComponentConnectionSummary(
    val componentId: String,
    val connectedAreaTypes: List<String>,
)
