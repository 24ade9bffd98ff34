/*
 * Status payload read by the check call, with snake_case JSON keys mapped to Kotlin property names
 * through SerializedName.
 */
package com.velvitix.windows.app.network.promotion

import com.google.gson.annotations.SerializedName

data class WindowsPromotionStatusResponse(
    val status: String,
    @SerializedName("promotion_code") val promotionCode: String? = null,
    val deadline: String? = null,
    @SerializedName("is_force") val isForce: Boolean = false,
)
