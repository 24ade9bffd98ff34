/*
 * Success requires a 2xx HTTP status and business code 0, 200 or 200000; HTTP 200 with code 1
 * fails.
 */
package com.velvitix.windows.app.network

object WindowsApiSuccessPolicy {
    private val acceptedBusinessCodes = setOf(0, 200, 200_000)

    fun isSuccess(result: WindowsNetworkResult<*>): Boolean = isSuccess(result.httpCode, result.body.code)

    fun isSuccess(httpCode: Int, businessCode: Int): Boolean = httpCode in 200..299 && businessCode in acceptedBusinessCodes
}
