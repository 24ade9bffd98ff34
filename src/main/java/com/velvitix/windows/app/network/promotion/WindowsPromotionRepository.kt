/*
 * Turns raw promotion API results into gateway results. Each method calls the matching api method
 * once. It reports success only when the shared success policy accepts the result and the payload
 * also passes its own check. Otherwise it returns a failure that still carries the message, HTTP
 * code, business code and category.
 */
package com.velvitix.windows.app.network.promotion

import com.velvitix.windows.app.network.WindowsApiSuccessPolicy
import com.velvitix.windows.app.promotion.WindowsPromotionBindResult
import com.velvitix.windows.app.promotion.WindowsPromotionCodeStatus
import com.velvitix.windows.app.promotion.WindowsPromotionGateway
import com.velvitix.windows.app.promotion.WindowsPromotionOperationResult
import com.velvitix.windows.app.promotion.WindowsPromotionStatus
import com.google.gson.JsonElement

class WindowsPromotionRepository(private val api: WindowsPromotionApi) : WindowsPromotionGateway {
    override suspend fun checkStatus(): WindowsPromotionOperationResult<WindowsPromotionStatus> {
        val apiResult = api.checkStatus()
        val data = apiResult.body.data
        // A status string that names no WindowsPromotionCodeStatus constant makes valueOf throw,
        // and runCatching turns that into null. An unrecognised status therefore ends in the
        // failure branch instead of a crash.
        val status = data?.status?.let {
            runCatching { WindowsPromotionCodeStatus.valueOf(it) }.getOrNull()
        }
        return if (WindowsApiSuccessPolicy.isSuccess(apiResult) && data != null && status != null) {
            WindowsPromotionOperationResult(
                isSuccess = true,
                data = WindowsPromotionStatus(
                    status = status,
                    promotionCode = data.promotionCode,
                    deadline = data.deadline,
                    isForce = data.isForce,
                ),
                message = apiResult.body.message,
                httpCode = apiResult.httpCode,
                businessCode = apiResult.body.code,
                category = apiResult.category,
            )
        } else {
            WindowsPromotionOperationResult(
                isSuccess = false,
                message = apiResult.body.message,
                httpCode = apiResult.httpCode,
                businessCode = apiResult.body.code,
                category = apiResult.category,
            )
        }
    }

    override suspend fun bind(code: String): WindowsPromotionOperationResult<WindowsPromotionBindResult> {
        val apiResult = api.bind(code)
        val data = apiResult.body.data
        // Falls back to the failure payload when the body carries no remaining attempts
        val remainingAttempts = data?.remainingAttempts
            ?: apiResult.failureData
                ?.takeIf(JsonElement::isJsonObject)
                ?.asJsonObject
                ?.get("remaining_attempts")
                ?.let { runCatching { it.asInt }.getOrNull() }
        // Both the policy's approval and an explicit success of true are needed; a null payload or
        // success false goes to the failure branch.
        return if (WindowsApiSuccessPolicy.isSuccess(apiResult) && data?.success == true) {
            WindowsPromotionOperationResult(
                isSuccess = true,
                data = WindowsPromotionBindResult(
                    success = true,
                    remainingAttempts = remainingAttempts,
                ),
                message = apiResult.body.message,
                httpCode = apiResult.httpCode,
                businessCode = apiResult.body.code,
                category = apiResult.category,
            )
        } else {
            WindowsPromotionOperationResult(
                isSuccess = false,
                data = remainingAttempts?.let {
                    WindowsPromotionBindResult(false, it)
                },
                message = apiResult.body.message,
                httpCode = apiResult.httpCode,
                businessCode = apiResult.body.code,
                category = apiResult.category,
            )
        }
    }
}
