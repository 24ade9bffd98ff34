/*
 * Lists the entitlement check outcomes: ready, or the reason access is refused.
 */
package com.velvitix.windows.app.membership

enum class WindowsEntitlementResult {
    READY,
    NEED_LOGIN,
    NEED_VIP,
    NEED_SVIP,
    MEMBERSHIP_EXPIRED,
    MEMBERSHIP_UNVERIFIED,
    PLAYER_COUNT_UNSUPPORTED,
}
