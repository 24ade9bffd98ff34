package com.velvitix.recognition.core.area

import kotlinx.serialization.Serializable

/**
 * Property names such as player_num double as the serialized field names.
 */
@Serializable
data class DirectionSchema (
    val player_num:Int,
    val position: PlayerPositionConfig,
    val bottom_card_area: Position,
    val fallback:Boolean,
    val min_ratio: Double,
    val max_ratio: Double,
    val keywords: List<String>,
    val adapted: List<String>,
) {
    /**
     * Both bounds are inclusive: with min_ratio 1.2 and max_ratio 1.5, ratio 1.5 passes and 1.51
     * fails.
     */
    fun isRightRatio(ratio: Double) = ratio >= min_ratio && ratio <= max_ratio
}
