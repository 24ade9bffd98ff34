/*
 * Enumerates six dialog kinds, so callers can choose one by constant.
 */
package com.velvitix.windows.app.ui.state

enum class WindowsDesktopDialog {
    LOGIN,
    NEED_VIP,
    NEED_SVIP,
    MEMBERSHIP_UNVERIFIED,
    DEVICE_MISMATCH,
    CUSTOMER_SERVICE_QR,
}
