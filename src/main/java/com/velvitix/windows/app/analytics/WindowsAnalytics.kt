package com.velvitix.windows.app.analytics

/**
 * Business analytics as the screens report them; WindowsSlsAnalytics sends them to the log
 * service.
 */
interface WindowsAnalytics {
    fun setAccount(userId: String)

    fun clearAccount()

    fun track(eventName: String, properties: Map<String, Any?> = emptyMap())

    fun trackPurchase(event: WindowsPurchaseAnalyticsEvent)

    fun close()
}
