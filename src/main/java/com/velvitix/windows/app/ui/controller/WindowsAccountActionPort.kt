/*
 * Suspending entry point that carries out one account action and returns its operation result.
 */
package com.velvitix.windows.app.ui.controller

import com.velvitix.windows.app.account.WindowsAccountOperationResult

interface WindowsAccountActionPort {
    suspend fun execute(action: WindowsAccountAction): WindowsAccountOperationResult
}
