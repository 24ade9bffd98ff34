/*
 * Pairs a selection id with an optional summary text and instance number.
 */
package com.velvitix.recognition.core.model

data class RuntimeSummary(
    val selectionId: String?,
    val summary: String?,
    val instanceId: Int? = null,
)
