/*
 * Wraps a promotion call's outcome; unset fields default to no data, an empty message, no codes
 * and the BUSINESS category.
 */
package com.velvitix.windows.app.promotion

import com.velvitix.windows.app.network.WindowsNetworkResultCategory

data class WindowsPromotionOperationResult<T>(
    val isSuccess: Boolean,
    val data: T? = null,
    val message: String = "",
    val httpCode: Int? = null,
    val businessCode: Int? = null,
    val category: WindowsNetworkResultCategory = WindowsNetworkResultCategory.BUSINESS,
)
