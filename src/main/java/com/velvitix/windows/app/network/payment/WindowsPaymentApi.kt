/*
 * Calls three payment endpoints through the shared network service: list VIP plans, start a WeChat
 * Native QR prepay for a plan code, then read an order by its trade number. Each call gives a
 * TypeToken so the response envelope's data is parsed to its own type.
 */
package com.velvitix.windows.app.network.payment

import com.velvitix.windows.app.network.WindowsApiResponse
import com.velvitix.windows.app.network.WindowsNetworkResult
import com.velvitix.windows.app.network.WindowsNetworkService
import com.google.gson.reflect.TypeToken

/**
 * 支付 API：只访问公开 VIP 套餐和微信 Native 直连扫码。
 */
class WindowsPaymentApi(
    private val network: WindowsNetworkService,
) {
    suspend fun listPlans(): WindowsNetworkResult<List<WindowsVipPlan>> {
        // The anonymous TypeToken subclass keeps the generic List element type at runtime, which a
        // plain class literal would lose.
        return network.get(
            path = "/api/v1/vip/plans",
            responseType = object : TypeToken<WindowsApiResponse<List<WindowsVipPlan>>>() {}.type,
        )
    }

    suspend fun createQrPayment(planCode: String): WindowsNetworkResult<WindowsWechatQrPayment> {
        // The plan code travels inside a request body object, not in the path.
        return network.post(
            path = "/api/v1/payment/wechat/native/prepay",
            body = WindowsWechatQrPaymentRequest(planCode = planCode),
            responseType = object : TypeToken<WindowsApiResponse<WindowsWechatQrPayment>>() {}.type,
        )
    }

    suspend fun getQrPayment(outTradeNo: String): WindowsNetworkResult<WindowsWechatQrPaymentStatus> {
        // outTradeNo is put into the path as given, with no encoding here.
        return network.get(
            path = "/api/v1/payment/wechat/native/orders/$outTradeNo",
            responseType = object : TypeToken<WindowsApiResponse<WindowsWechatQrPaymentStatus>>() {}.type,
        )
    }
}
