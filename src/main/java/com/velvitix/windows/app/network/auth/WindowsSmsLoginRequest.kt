/*
 * A Gson body that pairs phone_number with a code keyed by its own field name.
 */
package com.velvitix.windows.app.network.auth

import com.google.gson.annotations.SerializedName

data class WindowsSmsLoginRequest(
    @SerializedName("phone_number")
    val phoneNumber: String,
    val code: String
)
