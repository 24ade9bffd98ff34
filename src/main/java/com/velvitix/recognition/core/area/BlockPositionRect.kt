/*
 * Serializable rectangle whose position and size are stored as relative double values.
 */
package com.velvitix.recognition.core.area

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BlockPositionRect(
    val relativeX: Double,
    val relativeY: Double,
    val relativeWidth: Double,
    @SerialName("relativeHight")
    val relativeHeight: Double
)
