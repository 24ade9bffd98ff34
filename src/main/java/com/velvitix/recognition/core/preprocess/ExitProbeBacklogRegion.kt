/*
 * Holds one region's identity, bounding box, support and stability figures and record state as an
 * immutable value, with optional observation and color-bootstrap details defaulting to null.
 */
package com.velvitix.recognition.core.preprocess

/**
 * Equality covers every field; omitted arguments give zero point counts and source
 * "normal_active_region".
 */
data class ExitProbeBacklogRegion(
    val regionId: String,
    val trackId: String?,
    val bbox: PackedGeometryBox,
    val supportRatio: Double,
    val stableFrameCount: Int,
    val recordState: String,
    val samplePointCount: Int = 0,
    val evidencePointCount: Int = 0,
    val source: String = "normal_active_region",
    val areaType: String? = null,
    val observationId: String? = null,
    val observationTimestampMs: Long? = null,
    val colorBootstrapRuleId: String? = null,
    val colorBootstrapCandidateBox: PackedGeometryBox? = null,
    val colorBootstrapAdjacentWhiteBox: PackedGeometryBox? = null
)
