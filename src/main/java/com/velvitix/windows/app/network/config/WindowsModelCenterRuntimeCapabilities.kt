/*
 * Gson-mapped flags stating which inference frameworks and GPU paths a runtime supports, plus
 * three further feature switches.
 */
package com.velvitix.windows.app.network.config

import com.google.gson.annotations.SerializedName

/**
 * With no keys present, only ONNX support reads true and every other flag false; the all-default
 * no-arg constructor lets Gson apply these defaults for missing keys.
 */
data class WindowsModelCenterRuntimeCapabilities(
    @SerializedName("supports_onnx")
    val supportsOnnx: Boolean = true,
    @SerializedName("supports_mnn")
    val supportsMnn: Boolean = false,
    @SerializedName("supports_tflite")
    val supportsTflite: Boolean = false,
    @SerializedName("supports_ncnn")
    val supportsNcnn: Boolean = false,
    @SerializedName("supports_ncnn_vulkan")
    val supportsNcnnVulkan: Boolean = false,
    @SerializedName("mnn_gpu_compatible")
    val mnnGpuCompatible: Boolean = false,
    @SerializedName("tflite_gpu_supported")
    val tfliteGpuSupported: Boolean = false,
    @SerializedName("vulkan_compatible")
    val vulkanCompatible: Boolean = false,
    @SerializedName("table_suit")
    val tableSuit: Boolean = false,
    @SerializedName("venue_view")
    val venueView: Boolean = false,
    @SerializedName("recent_round_summary")
    val recentRoundSummary: Boolean = false,
)
