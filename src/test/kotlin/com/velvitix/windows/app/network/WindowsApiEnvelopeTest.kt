/*
 * Checks two things. WindowsApiEnvelopeDecoder must sort an HTTP status and JSON body into a
 * WindowsNetworkResultCategory. WindowsSessionAnomalyPolicy.classify must tell a device mismatch
 * from an unauthorized session by path, flag, HTTP status and business code.
 */
package com.velvitix.windows.app.network

import com.velvitix.windows.app.session.WindowsSessionAnomalyKind
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class WindowsApiEnvelopeTest {
    private data class Payload(val name: String = "")

    /**
     * The anonymous TypeToken subclass keeps the generic argument Payload for Gson.
     */
    private val type = object : com.google.gson.reflect.TypeToken<WindowsApiResponse<Payload>>() {}.type
    private fun decode(http: Int, body: String) = WindowsApiEnvelopeDecoder().decode<Payload>(http, body, type)

    @Test
    fun `success codes decode data and failures are classified`() {
        for (code in listOf(0, 200, 200000)) {
            val result = decode(200, """{"code":$code,"message":"ok","data":{"name":"a"}}""")
            assertEquals(WindowsNetworkResultCategory.SUCCESS, result.category)
            assertEquals("a", result.body.data?.name)
        }
        assertEquals(WindowsNetworkResultCategory.BUSINESS, decode(200, """{"code":1001,"message":"no"}""").category)
        // A success code in the body does not turn an HTTP 500 into a success.
        assertEquals(WindowsNetworkResultCategory.BUSINESS, decode(500, """{"code":0}""").category)
        // HTTP 401 is AUTH even when the body is not JSON.
        assertEquals(WindowsNetworkResultCategory.AUTH, decode(401, "not json").category)
        assertEquals(WindowsNetworkResultCategory.AUTH, decode(200, """{"code":401003}""").category)
        val bad = decode(200, "{oops")
        assertEquals(WindowsNetworkResultCategory.PROTOCOL, bad.category)
        // Unparseable JSON is PROTOCOL with the code invalid_json and a body whose code is -1.
        assertEquals("invalid_json", bad.protocolErrorCode)
        assertEquals(-1, bad.body.code)
    }

    @Test
    fun `anomaly policy tells device mismatch from unauthorized and honours exempt paths`() {
        assertEquals(WindowsSessionAnomalyKind.DEVICE_MISMATCH, WindowsSessionAnomalyPolicy.classify("/api/v1/vip/plans", true, 401, 403002))
        // Both 403002 and 40302 count as a device mismatch, the latter even on HTTP 200.
        assertEquals(WindowsSessionAnomalyKind.DEVICE_MISMATCH, WindowsSessionAnomalyPolicy.classify("/auth/refresh", true, 200, 40302))
        assertEquals(WindowsSessionAnomalyKind.UNAUTHORIZED, WindowsSessionAnomalyPolicy.classify("/api/v1/sts", true, 401, 0))
        // The subscription path is exempt whatever its case and even with a query string.
        assertNull(WindowsSessionAnomalyPolicy.classify("/API/V1/VIP/SUBSCRIPTION?x=1", true, 401, 401))
        // With the flag false nothing is classified, even for a mismatch code.
        assertNull(WindowsSessionAnomalyPolicy.classify("/api/v1/sts", false, 401, 403002))
    }
}
