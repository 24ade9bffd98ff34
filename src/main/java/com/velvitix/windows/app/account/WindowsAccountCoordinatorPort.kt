/*
 * Declares the account operations: restore, refresh and logout return a snapshot directly, while
 * sendSmsCode and login return an operation result that may carry one.
 */
package com.velvitix.windows.app.account

import com.velvitix.windows.app.membership.WindowsMembershipRefreshReason

interface WindowsAccountCoordinatorPort {
    fun restore(): WindowsAccountSnapshot

    suspend fun sendSmsCode(phone: String): WindowsAccountOperationResult

    suspend fun login(phone: String, code: String): WindowsAccountOperationResult

    suspend fun refresh(reason: WindowsMembershipRefreshReason): WindowsAccountSnapshot

    suspend fun logout(): WindowsAccountSnapshot

    /**
     * By default the userId is ignored and the result is whatever restore() returns.
     */
    fun reconcileInvalidatedSession(userId: String?): WindowsAccountSnapshot = restore()
}
