/*
 * Carries the outcome of an auth operation along with an optional session, subscription and raw
 * codes. When no category is passed, one is derived from the success flag and codes in the order
 * of the checks below.
 */
package com.velvitix.windows.app.network.auth

import com.velvitix.windows.app.network.WindowsNetworkResultCategory
import com.velvitix.windows.app.network.subscription.WindowsUserSubscription
import com.velvitix.windows.app.session.WindowsSessionState

data class WindowsAuthOperationResult(
    val isSuccess: Boolean,
    val message: String,
    val session: WindowsSessionState? = null,
    val subscription: WindowsUserSubscription? = null,
    val httpCode: Int? = null,
    val businessCode: Int? = null,
    val category: WindowsNetworkResultCategory = when {
        isSuccess -> WindowsNetworkResultCategory.SUCCESS
        /**
         * This is checked before the transport case, so httpCode -1 with businessCode 401003
         * yields AUTH, not TRANSPORT.
         */
        httpCode == 401 || businessCode == 401 || businessCode == 401000 || businessCode == 401003 -> WindowsNetworkResultCategory.AUTH
        httpCode == -1 -> WindowsNetworkResultCategory.TRANSPORT
        else -> WindowsNetworkResultCategory.BUSINESS
    },
) {
    // This is true only for AUTH, and an explicitly passed category overrides the codes, so it can
    // be false even with httpCode 401.
    val isUnauthorized: Boolean
        get() = category == WindowsNetworkResultCategory.AUTH
}
