/*
 * Steps of the phone-and-code sign-in flow, from logged out to logged in.
 */
package com.velvitix.windows.app.account

enum class WindowsAccountFlowState {
    LOGGED_OUT,
    SENDING_CODE,
    CODE_SENT,
    AUTHENTICATING,
    LOGGED_IN
}
