/*
 * Holds one serializable OCR area config with its ratio range, keywords, scene and rectangles, and
 * can test a ratio against that range.
 */
package com.velvitix.recognition.core.area

import kotlinx.serialization.Serializable

@Serializable
data class OcrAreaSchema(
    val comment: String,
    val player_num: Int,
    val min_ratio: Double,
    val max_ratio: Double,
    val keywords: List<String>,
    val adapted: List<String>,
    val scene: OcrSceneType,
    // 识别的区域位置
    val position: List<OcrAreaRect>
) {
    // 是否满足这个比例
    fun isRightRatio(ratio: Double): Boolean {
        // Both bounds are inclusive, so with min 1.5 and max 2.0, a ratio of exactly 2.0 passes.
        return ratio >= this.min_ratio && ratio <= this.max_ratio
    }
}
