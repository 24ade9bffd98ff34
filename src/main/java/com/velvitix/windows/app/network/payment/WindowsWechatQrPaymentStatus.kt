/*
 * Reports the progress of a WeChat QR payment, keyed by the same out_trade_no as
 * WindowsWechatQrPayment, and adds order, plan, amount and channel details.
 */
package com.velvitix.windows.app.network.payment

import com.google.gson.annotations.SerializedName

/**
 * orderId is nullable, so a missing order stays distinct from an order id of 0.
 */
data class WindowsWechatQrPaymentStatus(
    @SerializedName("out_trade_no") val outTradeNo: String = "",
    val status: String = "",
    @SerializedName("fulfillment_status") val fulfillmentStatus: String = "",
    @SerializedName("order_id") val orderId: Long? = null,
    @SerializedName("plan_code") val planCode: String = "",
    val amount: Long = 0,
    val channel: String = "",
    @SerializedName("channel_source") val channelSource: String = "",
    @SerializedName("expires_at") val expiresAt: String = ""
)
