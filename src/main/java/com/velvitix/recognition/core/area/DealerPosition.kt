/*
 * Holds a serializable dealer placement whose position and size are relative to a hand area
 * rectangle.
 */
package com.velvitix.recognition.core.area

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Height is serialized under the name relativeHight.
 */
@Serializable
data class DealerPosition(
    val handAreaRect: Position,
    // 以 handAreaRect 为坐标系的相对位置和大小
    val relativeX: Double,
    val relativeY: Double,
    val relativeWidth: Double,
    @SerialName("relativeHight")
    val relativeHeight: Double
)
