/*
 * Turns payment API results into plain values or exceptions: each public method forwards to the
 * API and passes the result through requireData, so callers get the data or catch
 * IllegalStateException.
 */
package com.velvitix.windows.app.network.payment

import com.velvitix.windows.app.network.WindowsApiSuccessPolicy
import com.velvitix.windows.app.network.WindowsNetworkResult

/**
 * 支付 Repository：统一处理 HTTP 响应和业务 data。
 */
class WindowsPaymentRepository(
    private val api: WindowsPaymentApi,
) {
    suspend fun listPlans(): List<WindowsVipPlan> = requireData(api.listPlans())

    suspend fun createQrPayment(planCode: String): WindowsWechatQrPayment =
        requireData(api.createQrPayment(planCode = planCode))

    suspend fun getQrPayment(outTradeNo: String): WindowsWechatQrPaymentStatus =
        requireData(api.getQrPayment(outTradeNo = outTradeNo))

    private fun <T> requireData(response: WindowsNetworkResult<T>): T {
        if (!WindowsApiSuccessPolicy.isSuccess(response)) {
            // A blank server message falls back to a fixed text, so the exception message is never
            // blank.
            throw IllegalStateException(response.body.message.ifBlank { "请求失败" })
        }
        // A successful response with null data still fails.
        return response.body.data ?: throw IllegalStateException("服务端未返回数据")
    }
}
