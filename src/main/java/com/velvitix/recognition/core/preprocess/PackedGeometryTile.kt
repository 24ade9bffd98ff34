/*
 * Holds one packed tile: a source region's box, its box in the packed layout, a scale, and
 * optional split, track and overlay data.
 */
package com.velvitix.recognition.core.preprocess

/**
 * Callers may omit regionSource and every later field, which default to "normal_active_region" and
 * null.
 */
data class PackedGeometryTile(
    val tileId: String,
    val sourceRegionId: String,
    val sourceBBox: PackedGeometryBox,
    val packedBBox: PackedGeometryBox,
    val scale: Double,
    val splitGroupId: String?,
    val splitPart: String?,
    val trackId: String?,
    val recordState: String,
    val regionSource: String = "normal_active_region",
    val areaType: String? = null,
    val observationId: String? = null,
    val overlayGroupId: String? = null,
    val overlayIndex: Int? = null,
    val overlayCount: Int? = null,
    val overlayOverlapPx: Int? = null,
)
