/*
 * Holds four string credentials read from snake_case JSON keys; expiration needs no annotation
 * because its key matches the field name.
 */
package com.velvitix.windows.app.network.auth

import com.google.gson.annotations.SerializedName

data class WindowsStsToken(
    @SerializedName("access_key_id")
    val accessKeyId: String,
    @SerializedName("access_key_secret")
    val accessKeySecret: String,
    @SerializedName("security_token")
    val securityToken: String,
    val expiration: String
)
