/*
 * Holds one QR payment's trade number, Base64 QR image, statuses and expiry.
 */
package com.velvitix.windows.app.ui.controller

data class WindowsQrPayment(
    val outTradeNo: String,
    val qrCodeBase64: String,
    val status: String,
    val fulfillmentStatus: String,
    val expiresAt: String,
)
