/*
 * Declares auth operations as suspend calls that each report a WindowsAuthOperationResult, with
 * logout and logoutRemote kept as separate operations.
 */
package com.velvitix.windows.app.network.auth

interface WindowsAuthGateway {
    suspend fun sendSmsCode(phoneNumber: String): WindowsAuthOperationResult

    suspend fun smsLogin(
        phoneNumber: String,
        code: String,
    ): WindowsAuthOperationResult

    suspend fun refreshToken(): WindowsAuthOperationResult

    suspend fun logout(): WindowsAuthOperationResult

    suspend fun logoutRemote(): WindowsAuthOperationResult
}
