/*
 * Lists the events that can trigger a membership refresh.
 */
package com.velvitix.windows.app.membership

enum class WindowsMembershipRefreshReason {
    STARTUP,
    LOGIN,
    FOREGROUND,
    NETWORK_RECOVERY,
}
