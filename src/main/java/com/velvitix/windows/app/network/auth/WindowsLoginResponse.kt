/*
 * Holds login and refresh response data: the token, user, an optional subscription, and a new-user
 * flag read from the JSON key is_new_user.
 */
package com.velvitix.windows.app.network.auth

import com.velvitix.windows.app.network.subscription.WindowsUserSubscription
import com.google.gson.annotations.SerializedName

data class WindowsLoginResponse(
    @SerializedName("is_new_user") val isNewUser: Boolean,
    val token: String,
    val user: WindowsLoginUser,
    val subscription: WindowsUserSubscription?
)
