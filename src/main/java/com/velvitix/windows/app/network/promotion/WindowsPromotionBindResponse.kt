/*
 * Payload of the bind call: a success flag and an optional remaining_attempts count.
 */
package com.velvitix.windows.app.network.promotion

import com.google.gson.annotations.SerializedName

data class WindowsPromotionBindResponse(
    val success: Boolean,
    @SerializedName("remaining_attempts") val remainingAttempts: Int? = null,
)
