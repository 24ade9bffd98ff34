/*
 * Holds install-origin data that Gson maps from snake_case JSON keys, such as origin_token, onto
 * shorter Kotlin property names.
 */
package com.velvitix.windows.app.attribution

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so status starts as no_origin_file and existing as false.
 */
data class WindowsInstallOrigin(
    @SerializedName("schema_version") val schema: Int = 0,
    @SerializedName("product_id") val product: String = "",
    val environment: String = "",
    @SerializedName("origin_token") val token: String = "",
    @SerializedName("origin_read_status") val status: String = "no_origin_file",
    @SerializedName("existing_install") val existing: Boolean = false,
)
