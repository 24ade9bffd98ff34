/*
 * The outcome of a subscription fetch: Success carries the payload, and Failure carries the HTTP
 * code, business code, message and a category.
 */
package com.velvitix.windows.app.network.subscription

import com.velvitix.windows.app.network.WindowsNetworkResultCategory

sealed interface WindowsSubscriptionFetchResult {
    data class Success(val subscription: WindowsUserSubscription) : WindowsSubscriptionFetchResult

    data class Failure(
        val httpCode: Int,
        val businessCode: Int,
        val message: String,
        // Auth codes map to AUTH, an HTTP code of -1 (no response) to TRANSPORT, the rest to BUSINESS.
        val category: WindowsNetworkResultCategory = when {
            /**
             * Auth codes are tested first, so httpCode -1 with businessCode 401 still gives AUTH,
             * and a 200 with businessCode 401003 also gives AUTH.
             */
            httpCode == 401 || businessCode == 401 || businessCode == 401000 ||
                businessCode == 401003 -> WindowsNetworkResultCategory.AUTH
            httpCode == -1 -> WindowsNetworkResultCategory.TRANSPORT
            else -> WindowsNetworkResultCategory.BUSINESS
        }
    ) : WindowsSubscriptionFetchResult {
        // True only for AUTH, whether that category was derived here or passed in.
        val isUnauthorized: Boolean
            get() = category == WindowsNetworkResultCategory.AUTH
    }
}
