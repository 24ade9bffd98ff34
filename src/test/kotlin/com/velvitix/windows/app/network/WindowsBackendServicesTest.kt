/*
 * Runs the payment, promotion and update clients over one WindowsNetworkService aimed at a
 * MockWebServer. Each test enqueues answers in the order its calls are made. Recorded requests are
 * read back in that same order, so a request that no assertion needs must still be taken to reach
 * the next one.
 */
package com.velvitix.windows.app.network

import com.velvitix.windows.app.network.payment.WindowsPaymentApi
import com.velvitix.windows.app.network.payment.WindowsPaymentRepository
import com.velvitix.windows.app.network.promotion.WindowsPromotionApi
import com.velvitix.windows.app.network.promotion.WindowsPromotionRepository
import com.velvitix.windows.app.update.WindowsUpdateCheckContext
import com.velvitix.windows.app.update.WindowsUpdateCheckResult
import com.velvitix.windows.app.update.WindowsUpdateChecker
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

class WindowsBackendServicesTest {
    private val server = MockWebServer().apply { start() }
    private val network = WindowsNetworkService(baseUrlProvider = { server.url("/").toString() })

    @AfterTest
    fun stop() = server.shutdown()

    /**
     * Wraps data in an envelope whose message is always rejected, so a failing code can be checked
     * against the exception message; the default 200000 is a success code.
     */
    private fun respond(data: String, code: Int = 200000) =
        server.enqueue(MockResponse().setBody("""{"code":$code,"message":"rejected","data":$data}"""))

    @Test
    fun `payment plans, prepay and poll parse the backend answers`() = runBlocking {
        val payment = WindowsPaymentRepository(WindowsPaymentApi(network))
        // The snake_case fields map onto planCode, type, price as a Long, and defaultSelected.
        respond("""[{"name":"VIP","plan_code":"vip_month","duration":30,"price":19900,"type":"vip","default_selected":true,"ui_config":{"discount":{"shouldShow":true}}}]""")
        val plan = payment.listPlans().single()
        assertEquals(listOf("vip_month", "vip"), listOf(plan.planCode, plan.type))
        assertEquals(19900L, plan.price)
        assertTrue(plan.defaultSelected)

        respond("""{"out_trade_no":"o1","qr_code_base64":"cXI=","status":"NOTPAY","fulfillment_status":"pending"}""")
        assertEquals("o1", payment.createQrPayment("vip_month").outTradeNo)
        // Drops the listPlans request, which was recorded first.
        server.takeRequest()
        // The prepay request sends only the plan code.
        assertEquals("""{"plan_code":"vip_month"}""", server.takeRequest().body.readUtf8())

        respond("""{"out_trade_no":"o1","status":"SUCCESS","fulfillment_status":"succeeded","order_id":7,"plan_code":"vip_month","amount":19900}""")
        val status = payment.getQrPayment("o1")
        assertEquals(listOf("SUCCESS", "succeeded"), listOf(status.status, status.fulfillmentStatus))
        assertEquals(7L to 19900L, status.orderId to status.amount)
        // Polling puts the out_trade_no into the path.
        assertEquals("/api/v1/payment/wechat/native/orders/o1", server.takeRequest().path)

        respond("null", code = 400100)
        // A failing code with null data makes getQrPayment throw with the envelope message.
        assertEquals("rejected", assertFailsWith<IllegalStateException> { payment.getQrPayment("o1") }.message)
    }

    @Test
    fun `a refused promotion bind reports the remaining attempts from the failure data`() = runBlocking {
        respond("""{"remaining_attempts":2}""", code = 400200)
        // bind does not throw on a business failure; it returns a result that keeps the failure's
        // data.
        val result = WindowsPromotionRepository(WindowsPromotionApi(network)).bind("CODE")
        assertFalse(result.isSuccess)
        assertEquals(2, result.data?.remainingAttempts)
        // The failing code is kept as businessCode and classed as BUSINESS.
        assertEquals(400200 to WindowsNetworkResultCategory.BUSINESS, result.businessCode to result.category)
    }

    @Test
    fun `the update check refuses a release whose download is not https`() = runBlocking {
        // 64 hex characters is the length of a SHA-256 digest in hex.
        val sha = "a".repeat(64)
        respond(
            """{"id":1,"platform":"windows","arch":"x64","version_code":12,"package_version":"1.2.0","file_size":10,""" +
                """"publisher":"P","download_url":"http://updates.example/app.msi","sha256":"$sha","artifact_file_name":"app.msi"}""",
        )
        val result = WindowsUpdateChecker(network).check(WindowsUpdateCheckContext(10, "desktop", 19045))
        // The http download URL makes the check fail with insecure_download_url.
        assertEquals(WindowsUpdateCheckResult.Failed("insecure_download_url"), result)
        // The first context value, 10, is sent as current_version_code.
        assertTrue(server.takeRequest().path!!.contains("current_version_code=10"))
    }
}
