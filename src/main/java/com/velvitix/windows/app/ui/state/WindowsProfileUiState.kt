package com.velvitix.windows.app.ui.state

/** 窗口版个人中心状态。 */
data class WindowsProfileUiState(
    val displayName: String = "未登录",
    val userId: String? = null,
    val phoneMasked: String? = null,
    val isLoggedIn: Boolean = false,
    val membershipLabel: String = "无会员",
    val expireDateLabel: String? = null,
    val membershipStatusLines: List<WindowsMembershipStatusLine> = emptyList(),
    val canContactService: Boolean = false
)
