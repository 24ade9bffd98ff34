/*
 * Immutable outcome of one packing attempt at a given canvas size.
 */
package com.velvitix.recognition.core.preprocess

/**
 * Omitted statistics default to null, zero or 0.0.
 */
data class PackingCandidateSummary(
    val canvasSize: Int,
    val accepted: Boolean,
    val rejectReason: String?,
    val minTileScale: Double? = null,
    val maxTileScale: Double? = null,
    val tileCount: Int = 0,
    val layoutBounds: PackedGeometryBox? = null,
    val canvasUtilization: Double = 0.0,
)
