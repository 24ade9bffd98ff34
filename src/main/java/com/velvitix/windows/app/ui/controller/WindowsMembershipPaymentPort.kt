/*
 * Contract for listing membership plans, creating QR payments by plan code, and querying their
 * status.
 */
package com.velvitix.windows.app.ui.controller

interface WindowsMembershipPaymentPort {
    suspend fun listPlans(): List<WindowsMembershipPlan>

    suspend fun createQrPayment(planCode: String): WindowsQrPayment

    suspend fun getQrPayment(outTradeNo: String): WindowsQrPaymentStatus
}
