/*
 * Holds a payment's status, fulfillment status and expiry, without the QR image.
 */
package com.velvitix.windows.app.ui.controller

data class WindowsQrPaymentStatus(
    val status: String,
    val fulfillmentStatus: String,
    val expiresAt: String,
)
