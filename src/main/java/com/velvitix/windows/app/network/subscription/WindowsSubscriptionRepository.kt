/*
 * Turns the raw subscription response into either a nullable payload or a typed fetch result; each
 * method sends its own request through the API.
 */
package com.velvitix.windows.app.network.subscription

import com.velvitix.windows.app.network.WindowsApiSuccessPolicy

class WindowsSubscriptionRepository(
    private val api: WindowsSubscriptionApi
) {
    suspend fun currentSubscription(): WindowsUserSubscription? {
        val result = api.getSubscription()
        // Any failure, whatever its codes, becomes null, so callers cannot tell why.
        return if (WindowsApiSuccessPolicy.isSuccess(result)) result.body.data else null
    }

    suspend fun fetchSubscription(): WindowsSubscriptionFetchResult {
        val result = api.getSubscription()
        val subscription = result.body.data
        // A response that the policy accepts but whose data is null still becomes a Failure.
        return if (WindowsApiSuccessPolicy.isSuccess(result) && subscription != null) {
            WindowsSubscriptionFetchResult.Success(subscription)
        } else {
            // Passing result.category replaces the derived default with the category that the
            // network layer assigned.
            WindowsSubscriptionFetchResult.Failure(
                result.httpCode,
                result.body.code,
                result.body.message,
                result.category
            )
        }
    }
}
