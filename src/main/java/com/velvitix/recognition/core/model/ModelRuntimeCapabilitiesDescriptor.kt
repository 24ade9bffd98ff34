/*
 * Declares which inference backends and GPU paths a runtime supports; by default only MNN and
 * TFLite are enabled.
 */
package com.velvitix.recognition.core.model

data class ModelRuntimeCapabilitiesDescriptor(
    val supportsMnn: Boolean = true,
    val supportsTflite: Boolean = true,
    val supportsNcnn: Boolean = false,
    val supportsNcnnVulkan: Boolean = false,
    val mnnGpuCompatible: Boolean = false,
    val tfliteGpuSupported: Boolean = false,
    val vulkanCompatible: Boolean = false,
)
