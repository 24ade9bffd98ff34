package com.velvitix.recognition.core.preprocess

/**
 * 预处理模块对外输出的区域。
 *
 * 该对象只描述“哪里需要点击识别”，不携带识别结果。
 */
data class PreprocessRegion(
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
    val colorBootstrapAdjacentWhiteBox: PackedGeometryBox? = null,
)
