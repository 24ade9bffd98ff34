/*
 * Request body for the bind call, carrying only the promotion code.
 */
package com.velvitix.windows.app.network.promotion

data class WindowsPromotionBindRequest(val code: String)
