/*
 * Describes a rectangular area by position and size values and makes it serializable with
 * kotlinx.serialization.
 */
package com.velvitix.recognition.core.area

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized keys follow the property names unless SerialName overrides them.
 */
@Serializable
data class OcrAreaRect(
    val relativeX: Double,
    val relativeY: Double,
    val relativeWidth: Double,
    // The serialized key is spelled "relativeHight".
    @SerialName("relativeHight")
    val relativeHeight: Double
)
