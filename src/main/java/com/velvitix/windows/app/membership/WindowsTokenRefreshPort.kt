/*
 * Suspending single-method port that yields one auth operation result; implementable as a lambda.
 */
package com.velvitix.windows.app.membership

import com.velvitix.windows.app.network.auth.WindowsAuthOperationResult

fun interface WindowsTokenRefreshPort {
    suspend fun refresh(): WindowsAuthOperationResult
}
