/*
 * Carries a WeChat QR payment read from JSON: its out_trade_no, the QR image as Base64 text,
 * payment and fulfillment status, and expiry.
 */
package com.velvitix.windows.app.network.payment

import com.google.gson.annotations.SerializedName

data class WindowsWechatQrPayment(
    @SerializedName("out_trade_no") val outTradeNo: String = "",
    @SerializedName("qr_code_base64") val qrCodeBase64: String = "",
    val status: String = "",
    @SerializedName("fulfillment_status") val fulfillmentStatus: String = "",
    @SerializedName("expires_at") val expiresAt: String = ""
)
