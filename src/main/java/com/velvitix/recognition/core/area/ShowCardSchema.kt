/*
 * Serializable settings for a player_num and position, whose inclusive ratio bounds isRightRatio
 * checks.
 */
package com.velvitix.recognition.core.area

import kotlinx.serialization.Serializable

@Serializable
data class ShowCardSchema (
    val player_num :Int,
    val position : PlayerPositionConfig,
    val fallback: Boolean,
    val min_ratio : Double,
    val max_ratio : Double,
    val keywords : List<String>,
    val adapted : List<String>,
    val enabled : Boolean? = null,
) {
    fun isRightRatio(ratio: Double): Boolean {
        // Both ends match; a min_ratio above max_ratio makes every ratio return false.
        return ratio in min_ratio..max_ratio
    }
}
