package com.velvitix.windows.app.ui.state

import com.velvitix.windows.app.promotion.WindowsPromotionCodeStatus

/** 窗口版推广码页状态。 */
data class WindowsPromotionUiState(
    val status: WindowsPromotionCodeStatus? = null,
    val promotionCode: String? = null,
    val deadline: String? = null,
    val isForce: Boolean = false,
    val input: String = "",
    val remainingAttempts: Int? = null,
    val isLoading: Boolean = false,
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
    val showInputDialog: Boolean = false,
    val showBoundDialog: Boolean = false,
    val noticeMessage: String? = null
)
