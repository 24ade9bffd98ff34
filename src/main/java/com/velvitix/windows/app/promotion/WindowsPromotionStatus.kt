/*
 * Promotion status snapshot; code and deadline may be null, and isForce defaults to false.
 */
package com.velvitix.windows.app.promotion

data class WindowsPromotionStatus(
    val status: WindowsPromotionCodeStatus,
    val promotionCode: String? = null,
    val deadline: String? = null,
    val isForce: Boolean = false,
)
