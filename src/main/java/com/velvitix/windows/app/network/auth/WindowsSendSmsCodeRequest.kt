/*
 * A single-field Gson body whose phone number serializes under the JSON key phone_number.
 */
package com.velvitix.windows.app.network.auth

import com.google.gson.annotations.SerializedName

data class WindowsSendSmsCodeRequest(
    @SerializedName("phone_number")
    val phoneNumber: String
)
