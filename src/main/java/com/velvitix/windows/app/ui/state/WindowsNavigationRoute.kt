/*
 * Four navigation destinations, each carrying the display title shown for it.
 */
package com.velvitix.windows.app.ui.state

enum class WindowsNavigationRoute(val title: String) {
    AI_RECORD("AI扑克记牌器"),
    MEMBERSHIP("会员订阅"),
    HELP_CENTER("帮助中心"),
    PROFILE("我的")
}
