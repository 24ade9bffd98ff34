/*
 * Groups a route key with its package descriptor, detection model spec and label contract as one
 * value.
 */
package com.velvitix.recognition.core.model

import com.velvitix.recognition.core.inference.ModelRouteKey

data class PackedModelRouteDescriptor(
    val key: ModelRouteKey,
    val packageInfo: PackedRoutePackageDescriptor,
    val spec: DetectionModelSpec,
    val contract: DetectionLabelContract,
)
