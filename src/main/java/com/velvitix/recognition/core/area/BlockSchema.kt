package com.velvitix.recognition.core.area

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys, so renaming one changes the format.
 */
@Serializable
data class BlockSchema(
    val player_num: Int,
    val min_ratio: Double,
    val max_ratio: Double,
    val keywords: List<String>,
    val adapted: List<String>,
    val position: List<BlockPositionRect>
) {
    /**
     * Both bounds inclusive; if min_ratio exceeds max_ratio, no ratio ever matches.
     */
    fun isRightRatio(ratio: Double): Boolean = ratio >= min_ratio && ratio <= max_ratio
}
