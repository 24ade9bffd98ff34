/*
 * Two suspending calls, a status check and a code bind, each returning
 * WindowsPromotionOperationResult.
 */
package com.velvitix.windows.app.promotion

interface WindowsPromotionGateway {
    suspend fun checkStatus(): WindowsPromotionOperationResult<WindowsPromotionStatus>
    suspend fun bind(code: String): WindowsPromotionOperationResult<WindowsPromotionBindResult>
}
