/*
 * Carries an access key pair, security token and expiration text, mapped from snake_case JSON
 * keys. Each field defaults to empty.
 */
package com.velvitix.windows.app.diagnostics

import com.google.gson.annotations.SerializedName

internal data class WindowsStsToken(
    @SerializedName("access_key_id") val accessKeyId: String = "",
    @SerializedName("access_key_secret") val accessKeySecret: String = "",
    @SerializedName("security_token") val securityToken: String = "",
    val expiration: String = "",
)
