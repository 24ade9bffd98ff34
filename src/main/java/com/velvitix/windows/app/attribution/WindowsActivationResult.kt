/*
 * Carries the activation and binding statuses, which Gson fills from the response's snake_case
 * JSON fields.
 */
package com.velvitix.windows.app.attribution

import com.google.gson.annotations.SerializedName

data class WindowsActivationResult(
    @SerializedName("activation_status")
    val activation: String = "",
    @SerializedName("binding_status")
    val binding: String = "",
)
