/*
 * Implements the membership token refresh port by delegating to the auth gateway's token refresh,
 * so membership code depends on the port rather than the gateway.
 */
package com.velvitix.windows.app.bootstrap

import com.velvitix.windows.app.membership.WindowsTokenRefreshPort
import com.velvitix.windows.app.network.auth.WindowsAuthGateway
import com.velvitix.windows.app.network.auth.WindowsAuthOperationResult

internal class MembershipTokenRefreshPort(
    private val authGateway: WindowsAuthGateway,
) : WindowsTokenRefreshPort {
    override suspend fun refresh(): WindowsAuthOperationResult =
        authGateway.refreshToken()
}
