/*
 * Maps JSON describing a model's input contract: architecture, input width and height,
 * preprocessing, input mode, label set and class order digest.
 */
package com.velvitix.windows.app.network.config

import com.google.gson.annotations.SerializedName

/**
 * Absent keys keep defaults of zero sizes and empty strings.
 */
data class WindowsModelCenterModelSpec(
    val architecture: String = "",
    @SerializedName("input_width") val inputWidth: Int = 0,
    @SerializedName("input_height") val inputHeight: Int = 0,
    val preprocess: String = "",
    @SerializedName("input_mode") val inputMode: String = "",
    @SerializedName("label_set_id") val labelSetId: String = "",
    @SerializedName("class_order_digest") val classOrderDigest: String = "",
)
