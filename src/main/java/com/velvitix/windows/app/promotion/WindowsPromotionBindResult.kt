/*
 * Outcome of binding a promotion code; remainingAttempts stays null unless supplied.
 */
package com.velvitix.windows.app.promotion

data class WindowsPromotionBindResult(
    val success: Boolean,
    val remainingAttempts: Int? = null,
)
