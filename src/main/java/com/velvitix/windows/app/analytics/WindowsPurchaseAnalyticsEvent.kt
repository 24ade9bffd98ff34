/*
 * Carries one purchase record for WindowsSlsAnalytics.trackPurchase, with defaults that describe a
 * successful single-item order.
 */
package com.velvitix.windows.app.analytics

/**
 * The blank failReason and null productName defaults leave those keys out of the sent payload.
 */
data class WindowsPurchaseAnalyticsEvent(
    val orderId: String,
    val payAmount: Double,
    val currencyType: String = "CNY",
    val payType: String = "wechat",
    val productId: String,
    val productName: String? = null,
    val productNum: Int = 1,
    val payStatus: Int = 1,
    val failReason: String = "",
    val properties: Map<String, Any> = emptyMap()
)
