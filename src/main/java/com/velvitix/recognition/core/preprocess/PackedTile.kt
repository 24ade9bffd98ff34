/*
 * Immutable record tying one source region's box to its box on the packed canvas, along with a
 * scale.
 */
package com.velvitix.recognition.core.preprocess

/**
 * Omitted optional fields default to null, except regionSource, which defaults to
 * normal_active_region.
 */
data class PackedTile(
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
