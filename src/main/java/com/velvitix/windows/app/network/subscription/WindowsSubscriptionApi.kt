/*
 * Wraps the single GET request that fetches the current user's subscription.
 */
package com.velvitix.windows.app.network.subscription

import com.velvitix.windows.app.network.WindowsApiResponse
import com.velvitix.windows.app.network.WindowsNetworkResult
import com.velvitix.windows.app.network.WindowsNetworkService
import com.google.gson.reflect.TypeToken

class WindowsSubscriptionApi(
    private val network: WindowsNetworkService
) {
    suspend fun getSubscription(): WindowsNetworkResult<WindowsUserSubscription> {
        // The anonymous TypeToken subclass keeps the generic arguments, so the network service can
        // parse the response envelope with WindowsUserSubscription as its data type.
        val type = object : TypeToken<WindowsApiResponse<WindowsUserSubscription>>() {}.type
        return network.get("/api/v1/vip/subscription", type)
    }
}
