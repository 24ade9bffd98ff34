/*
 * The subscription payload: an active flag, the optional nested plan, and three expiry times kept
 * as strings, each read from a snake_case JSON key.
 */
package com.velvitix.windows.app.network.subscription

import com.google.gson.annotations.SerializedName

data class WindowsUserSubscription(
    @SerializedName("has_active") val hasActive: Boolean = false,
    val subscription: WindowsSubscription? = null,
    @SerializedName("expire_time") val expireTime: String? = null,
    @SerializedName("vip_expire_time") val vipExpireTime: String? = null,
    @SerializedName("svip_expire_time") val svipExpireTime: String? = null
)
