/*
 * Serializable root that holds a list of direction schemas.
 */
package com.velvitix.recognition.core.area

import kotlinx.serialization.Serializable

@Serializable
data class DirectionConfig(
    val schemas: List<DirectionSchema>
)
