/*
 * Wraps the four auth endpoints as POST calls through the shared network service and returns its
 * typed results. Each call builds a Gson TypeToken for the full WindowsApiResponse<T> envelope so
 * the service can deserialize it, and refresh and logout send an empty map as the body.
 */
package com.velvitix.windows.app.network.auth

import com.velvitix.windows.app.network.WindowsApiResponse
import com.velvitix.windows.app.network.WindowsNetworkResult
import com.velvitix.windows.app.network.WindowsNetworkService
import com.google.gson.reflect.TypeToken

class WindowsAuthApi(
    private val network: WindowsNetworkService,
) {
    suspend fun sendSmsCode(
        phoneNumber: String,
    ): WindowsNetworkResult<WindowsSmsCodeResponse> {
        // The anonymous TypeToken subclass keeps the generic argument that erasure would drop, so
        // Gson parses the data field as the response type rather than as an untyped map.
        val responseType = object : TypeToken<WindowsApiResponse<WindowsSmsCodeResponse>>() {}.type
        return network.post(
            "/auth/sms/send-code",
            WindowsSendSmsCodeRequest(phoneNumber),
            responseType,
        )
    }

    suspend fun smsLogin(
        phoneNumber: String,
        code: String,
    ): WindowsNetworkResult<WindowsLoginResponse> {
        val responseType = object : TypeToken<WindowsApiResponse<WindowsLoginResponse>>() {}.type
        return network.post(
            "/auth/sms/login",
            WindowsSmsLoginRequest(
                phoneNumber,
                code,
            ),
            responseType,
        )
    }

    suspend fun refreshToken(): WindowsNetworkResult<WindowsLoginResponse> {
        // Refresh returns the same response type as login, so callers can handle a renewed token
        // like a fresh login.
        val responseType = object : TypeToken<WindowsApiResponse<WindowsLoginResponse>>() {}.type
        return network.post(
            "/auth/refresh",
            emptyMap<String, Any>(),
            responseType,
        )
    }

    /**
     * Because the result type is Any, a successful payload is left as whatever Gson produces for
     * untyped JSON.
     */
    suspend fun logout(): WindowsNetworkResult<Any> {
        val responseType = object : TypeToken<WindowsApiResponse<Any>>() {}.type
        return network.post(
            "/auth/logout",
            emptyMap<String, Any>(),
            responseType,
        )
    }
}
