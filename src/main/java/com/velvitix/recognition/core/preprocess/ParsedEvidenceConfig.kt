package com.velvitix.recognition.core.preprocess

// 内部数据类：解析激活区配置时的中间结果。
// Internal data class: intermediate parse result for active-region config.

internal data class ParsedEvidenceConfig(
    val config: ActiveRegionEvidenceConfig,
    val invalidCount: Int,
    val fallbackReason: String?
)
