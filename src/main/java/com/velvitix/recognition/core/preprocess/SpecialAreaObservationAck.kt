package com.velvitix.recognition.core.preprocess

/** 一次特殊框识别后的观察结果。 */
data class SpecialAreaObservationAck(
    val areaType: String,
    val timestampMs: Long,
    val recognizedCount: Int,
    val supportCount: Int?,
    val gateReason: String?,
    val areaBox: PackedGeometryBox? = null,
)
