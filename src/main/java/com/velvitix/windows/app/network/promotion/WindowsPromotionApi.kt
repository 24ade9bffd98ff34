/*
 * Wraps the two promotion endpoints: a GET that reads the current promotion code status and a POST
 * that binds a code. Each call returns the network service's result, typed to its own response
 * class.
 */
package com.velvitix.windows.app.network.promotion

import com.velvitix.windows.app.network.WindowsApiResponse
import com.velvitix.windows.app.network.WindowsNetworkResult
import com.velvitix.windows.app.network.WindowsNetworkService
import com.google.gson.reflect.TypeToken

class WindowsPromotionApi(private val network: WindowsNetworkService) {
    suspend fun checkStatus(): WindowsNetworkResult<WindowsPromotionStatusResponse?> {
        // The anonymous TypeToken subclass keeps the full generic type, so Gson can build the
        // wrapper with its data type intact rather than an erased one.
        val type =
            object : TypeToken<WindowsApiResponse<WindowsPromotionStatusResponse>>() {}.type
        return network.get(
            path = "/api/v1/promotion/check_promotion_code_status",
            responseType = type,
        )
    }

    suspend fun bind(code: String): WindowsNetworkResult<WindowsPromotionBindResponse?> {
        val type =
            object : TypeToken<WindowsApiResponse<WindowsPromotionBindResponse>>() {}.type
        return network.post(
            path = "/api/v1/promotion/bind_promotion_request",
            body = WindowsPromotionBindRequest(code),
            responseType = type,
        )
    }
}
