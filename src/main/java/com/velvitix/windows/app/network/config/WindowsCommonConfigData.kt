/*
 * Both settings are nullable and default to null, so a JSON reply that lacks either key leaves
 * that value null.
 */
package com.velvitix.windows.app.network.config

import com.google.gson.annotations.SerializedName

data class WindowsCommonConfigData(
    @SerializedName("customer_service_kf_url")
    val customerServiceKfUrl: String? = null,
    @SerializedName("diagnostic_mode_allowed")
    val diagnosticModeAllowed: Boolean? = null
)
