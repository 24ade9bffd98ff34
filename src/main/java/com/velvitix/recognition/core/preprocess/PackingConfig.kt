package com.velvitix.recognition.core.preprocess

/**
 * 单张 pack 画布的组包参数。
 * PackingConfig: configuration for one packing canvas.
 *
 * @property targetSize 画布边长。 / Canvas edge length.
 * @property outerPadding 画布两侧的外框 padding。
 * @property tileGap tile 之间的最小间距。
 * @property sourcePadding 每个 source tile 在 canvas 上外扩出的边。
 * @property maxScale 单个 source tile 允许放大的最大倍数。
 * @property overlaySplit overlay 组件级拆图配置。
 * @property canonicalFrame 规范化正式输入底图。
 */
data class PackingConfig(
    val targetSize: Int,
    val outerPadding: Int = 8,
    val tileGap: Int = 8,
    val sourcePadding: Int = 20,
    val maxScale: Double = 2.0,
    val overlaySplit: OverlaySplitConfig = OverlaySplitConfig(true, 4.0, 0.45, 48),
    val canonicalFrame: CanonicalPackingFrame? = null
)
