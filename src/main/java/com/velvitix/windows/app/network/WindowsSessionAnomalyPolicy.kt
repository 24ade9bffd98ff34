/*
 * Decides whether a failed authenticated response is a session problem, with device mismatch
 * taking priority over unauthorized results on non-whitelisted paths. It returns null when nothing
 * should be reported, and isUnauthorized applies the same code test without path or authorization
 * checks.
 */
package com.velvitix.windows.app.network

import com.velvitix.windows.app.session.WindowsSessionAnomalyKind

object WindowsSessionAnomalyPolicy {
    private val unauthorizedCodes = setOf(401, 401000, 401003)
    private val deviceMismatchCodes = setOf(40302, 403002)

    private val unauthorizedWhitelist = listOf(
        "/api/v1/data-upload/check",
        "/api/v1/analytics/track",
        "/api/v1/task/get",
        "/api/v1/task/callback",
        "/api/v1/user/claim-agreed",
        "/api/v1/user/delete",
        "/api/v1/vip/plans",
        "/api/v1/vip/subscription",
        "/api/v1/vip/orders",
    )

    fun classify(
        requestPath: String,
        hasAuthorization: Boolean,
        httpCode: Int,
        businessCode: Int,
    ): WindowsSessionAnomalyKind? {
        // Requests sent without authorization never count as a session anomaly, whatever the
        // codes.
        if (!hasAuthorization) return null

        // This is checked before the unauthorized test and the whitelist, so a mismatch code is
        // reported even on whitelisted paths.
        val deviceMismatch = businessCode in deviceMismatchCodes
        if (deviceMismatch) {
            return WindowsSessionAnomalyKind.DEVICE_MISMATCH
        }

        val unauthorized = httpCode == 401 || businessCode in unauthorizedCodes
        if (!unauthorized) {
            return null
        }

        // The whitelist uses a case-insensitive substring match, so a 401 on
        // "/API/V1/VIP/plans?page=2" returns null.
        val whitelisted = unauthorizedWhitelist.any { path ->
            requestPath.contains(path, ignoreCase = true)
        }
        if (whitelisted) {
            return null
        }

        return WindowsSessionAnomalyKind.UNAUTHORIZED
    }

    fun isUnauthorized(
        httpCode: Int,
        businessCode: Int,
    ): Boolean {
        return httpCode == 401 || businessCode in unauthorizedCodes
    }
}
