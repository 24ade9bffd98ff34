/*
 * Value that ties a ModelRouteKey to a model id, target size and checksum, each of which may be
 * null.
 */
package com.velvitix.recognition.core.model

import com.velvitix.recognition.core.inference.ModelRouteKey

data class ModelRouteDescriptor(
    val routeKey: ModelRouteKey,
    val modelId: String?,
    val targetSize: Int?,
    val checksum: String?
)
