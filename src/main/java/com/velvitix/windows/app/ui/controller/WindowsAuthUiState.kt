/*
 * Holds the sign-in screen state as one immutable value, starting logged out with empty phone and
 * code, no error and operationId zero.
 */
package com.velvitix.windows.app.ui.controller

import com.velvitix.windows.app.account.WindowsAccountFlowState

data class WindowsAuthUiState(
    val flow: WindowsAccountFlowState = WindowsAccountFlowState.LOGGED_OUT,
    val phone: String = "",
    val agreementAccepted: Boolean = false,
    val code: String = "",
    val resendAvailableAtMs: Long? = null,
    val resendSeconds: Int = 0,
    val errorMessage: String? = null,
    val operationId: Long = 0L
)
