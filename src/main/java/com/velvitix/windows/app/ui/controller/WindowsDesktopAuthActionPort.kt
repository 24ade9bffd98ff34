/*
 * Sends account actions to the controller's account coordinator: SendCode asks for an SMS code for
 * the phone, and Login submits the phone and code.
 */
package com.velvitix.windows.app.ui.controller

import com.velvitix.windows.app.account.WindowsAccountOperationResult

internal class WindowsDesktopAuthActionPort(
    private val controller: WindowsDesktopUiController,
    private val onResult: (WindowsAccountOperationResult) -> Unit,
) : WindowsAccountActionPort {
    override suspend fun execute(action: WindowsAccountAction): WindowsAccountOperationResult {
        val result =
            when (action) {
                is WindowsAccountAction.SendCode -> controller.accountCoordinator().sendSmsCode(action.phone)
                is WindowsAccountAction.Login -> controller.accountCoordinator().login(action.phone, action.code)
            }
        // The callback runs before the caller gets the result; if the coordinator throws, it is
        // skipped.
        onResult(result)
        return result
    }
}
