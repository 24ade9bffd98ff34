/*
 * Suspending single-method port that yields one subscription fetch result; implementable as a
 * lambda.
 */
package com.velvitix.windows.app.membership

import com.velvitix.windows.app.network.subscription.WindowsSubscriptionFetchResult

fun interface WindowsSubscriptionFetchPort {
    suspend fun fetch(): WindowsSubscriptionFetchResult
}
