/*
 * Wraps each authentication API call into a WindowsAuthOperationResult, judging success through
 * WindowsApiSuccessPolicy and copying the message, HTTP code, business code and category from the
 * response. A successful SMS login or token refresh saves a new session to the session store, with
 * a masked phone and the injected clock's timestamp, then reads it back into the result. Logout
 * calls logoutRemote and clears the stored session afterwards.
 */
package com.velvitix.windows.app.network.auth

import com.velvitix.windows.app.network.WindowsApiSuccessPolicy
import com.velvitix.windows.app.session.WindowsSessionState
import com.velvitix.windows.app.session.WindowsSessionStore
import kotlin.coroutines.cancellation.CancellationException

/**
 * clockMs supplies the millisecond timestamp stored in each saved session; by default it reads the
 * system wall clock.
 */
class WindowsAuthRepository(
    private val api: WindowsAuthApi,
    private val sessionStore: WindowsSessionStore,
    private val clockMs: () -> Long = { System.currentTimeMillis() }
) : WindowsAuthGateway {
    override suspend fun sendSmsCode(phoneNumber: String): WindowsAuthOperationResult {
        val result = api.sendSmsCode(phoneNumber)
        // Sending a code never touches the session store; the result only mirrors the response.
        return WindowsAuthOperationResult(
            isSuccess = WindowsApiSuccessPolicy.isSuccess(result),
            message = result.body.message,
            httpCode = result.httpCode,
            businessCode = result.body.code,
            category = result.category
        )
    }

    override suspend fun smsLogin(phoneNumber: String, code: String): WindowsAuthOperationResult {
        val result = api.smsLogin(phoneNumber, code)
        val data = result.body.data
        // A policy failure and a successful response with null data both give a failed result, so
        // no session is saved without a token and user.
        if (!WindowsApiSuccessPolicy.isSuccess(result) || data == null) {
            return WindowsAuthOperationResult(
                isSuccess = false,
                message = result.body.message,
                httpCode = result.httpCode,
                businessCode = result.body.code,
                category = result.category
            )
        }

        // The response phone is used first; if it is blank, the number the caller entered is
        // masked instead, so 13812345678 becomes 138****5678. The fourth session value is always
        // null here.
        sessionStore.save(
            WindowsSessionState(
                data.token,
                data.user.id.toString(),
                maskPhone(data.user.phone.ifBlank { phoneNumber }),
                null,
                clockMs()
            )
        )
        // The session comes back from the store rather than from the object just built, so the
        // result shows whatever the store kept.
        return WindowsAuthOperationResult(
            isSuccess = true,
            message = result.body.message,
            session = sessionStore.load(),
            subscription = data.subscription,
            httpCode = result.httpCode,
            businessCode = result.body.code,
            category = result.category
        )
    }

    override suspend fun refreshToken(): WindowsAuthOperationResult {
        val result = api.refreshToken()
        val data = result.body.data
        if (!WindowsApiSuccessPolicy.isSuccess(result) || data == null) {
            return WindowsAuthOperationResult(
                isSuccess = false,
                message = result.body.message,
                httpCode = result.httpCode,
                businessCode = result.body.code,
                category = result.category
            )
        }

        // Unlike smsLogin, there is no fallback number here, so a blank or short phone in the
        // refresh response is stored as an empty string.
        sessionStore.save(
            WindowsSessionState(
                data.token,
                data.user.id.toString(),
                maskPhone(data.user.phone),
                null,
                clockMs()
            )
        )
        return WindowsAuthOperationResult(
            isSuccess = true,
            message = result.body.message,
            session = sessionStore.load(),
            subscription = data.subscription,
            httpCode = result.httpCode,
            businessCode = result.body.code,
            category = result.category
        )
    }

    // The local session is cleared whether or not the remote logout succeeds.
    override suspend fun logout(): WindowsAuthOperationResult {
        try {
            // Only a RuntimeException other than cancellation becomes a failed result. Other
            // throwables still propagate after the finally block clears the session.
            return try {
                logoutRemote()
            } catch (e: CancellationException) {
                // Rethrown so that a cancelled coroutine is not reported as a failed logout.
                throw e
            } catch (e: RuntimeException) {
                WindowsAuthOperationResult(isSuccess = false, message = "logout failed")
            }
        } finally {
            sessionStore.clear()
        }
    }

    // Only the server call happens here and the local session is left alone; logout wraps it to
    // add the clearing.
    override suspend fun logoutRemote(): WindowsAuthOperationResult {
        val result = api.logout()
        return WindowsAuthOperationResult(
            isSuccess = WindowsApiSuccessPolicy.isSuccess(result),
            message = result.body.message,
            httpCode = result.httpCode,
            businessCode = result.body.code,
            category = result.category
        )
    }

    // Keeps the first 3 and last 4 digits; shorter numbers yield an empty string.
    private fun maskPhone(phone: String): String =
        if (phone.length >= 11) "${phone.take(3)}****${phone.takeLast(4)}" else ""
}
