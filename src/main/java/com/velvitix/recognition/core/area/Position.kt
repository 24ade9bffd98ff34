/*
 * Serializable record of an area's position and size as four Doubles, plus an optional
 * AndroidOrigin.
 */
package com.velvitix.recognition.core.area

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Height is serialized under the key relativeHight, and a missing androidOrigin defaults to null.
 */
@Serializable
data class Position(
    val relativeX: Double,
    val relativeY: Double,
    val relativeWidth: Double,
    @SerialName("relativeHight") val relativeHeight: Double,
    val androidOrigin: AndroidOrigin? = null
)
