/*
 * Request body holding the single plan_code key, which matches WindowsVipPlan.planCode.
 */
package com.velvitix.windows.app.network.payment

import com.google.gson.annotations.SerializedName

data class WindowsWechatQrPaymentRequest(
    @SerializedName("plan_code") val planCode: String
)
