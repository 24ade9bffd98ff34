/*
 * Closed set of account requests: send a code to a phone, or log in with phone and code.
 */
package com.velvitix.windows.app.ui.controller

sealed interface WindowsAccountAction {
    data class SendCode(val phone: String) : WindowsAccountAction
    data class Login(val phone: String, val code: String) : WindowsAccountAction
}
