/*
 * The plan record nested in the subscription payload; the JSON key plan_code fills planCode.
 */
package com.velvitix.windows.app.network.subscription

import com.google.gson.annotations.SerializedName

data class WindowsSubscription(
    @SerializedName("plan_code") val planCode: String = "",
    val status: String = "",
    val type: String = ""
)
