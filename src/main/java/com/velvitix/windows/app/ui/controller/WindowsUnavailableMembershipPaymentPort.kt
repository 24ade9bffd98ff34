/*
 * Implements the membership payment port so that listing plans, creating a QR payment and polling
 * one each throw IllegalStateException through error; callers must handle that failure.
 */
package com.velvitix.windows.app.ui.controller

object WindowsUnavailableMembershipPaymentPort : WindowsMembershipPaymentPort {
    override suspend fun listPlans(): List<WindowsMembershipPlan> {
        error("支付服务暂不可用")
    }

    override suspend fun createQrPayment(planCode: String): WindowsQrPayment {
        error("支付服务暂不可用")
    }

    override suspend fun getQrPayment(outTradeNo: String): WindowsQrPaymentStatus {
        error("支付服务暂不可用")
    }
}
