/*
 * Checks the log field sanitizer and the log policy. Sanitizing drops secret-like and phone keys,
 * rewrites camelCase keys to snake_case and turns values into strings. Messages and stack lines
 * have tokens and phone numbers masked. The policy decides what is recorded and uploaded and which
 * level a recognition event gets.
 */
package com.velvitix.windows.app.diagnostics

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class WindowsLogPolicyTest {
    @Test
    fun `fields drop secrets and phone keys and messages mask tokens and phone numbers`() {
        val sanitized = WindowsLogFieldPolicy.sanitize(
            mapOf(
                "accessKeyId" to "ak", "X-Auth-Token" to "t", "user_phone" to "13800138000", "password1" to "p",
                "requestPath" to "/api", "count" to 3, "tags" to listOf("a", null, 2), "nested" to mapOf("a" to 1), "gone" to null,
            ),
        )
        // Trace: accessKeyId, X-Auth-Token and password1 are dropped as secrets, user_phone as a
        // phone key, and the nested map and null value are dropped too. requestPath becomes
        // request_path, 3 becomes "3", and the null list element prints empty.
        assertEquals(mapOf("request_path" to "/api", "count" to "3", "tags" to "[a, , 2]"), sanitized)
        assertEquals(
            "Bearer *** token=*** call *** failed",
            WindowsLogFieldPolicy.sanitizeThrowableMessage("Bearer abc.def token=xyz call 13800138000 failed"),
        )
        assertEquals(
            "Caused by: java.io.IOException: sms_code=*** for ***",
            WindowsLogFieldPolicy.sanitizeStackLine("Caused by: java.io.IOException: sms_code=123456 for 13912345678"),
        )
        // Plain stack frames pass through unchanged, and a blank line yields null.
        assertEquals("\tat a.B.c(B.kt:12)", WindowsLogFieldPolicy.sanitizeStackLine("\tat a.B.c(B.kt:12)"))
        assertNull(WindowsLogFieldPolicy.sanitizeStackLine("  "))
    }

    @Test
    fun `policy skips happy-path traffic and levels recognition events`() {
        // Processed-frame events are not uploaded, even at ERROR.
        assertFalse(WindowsLogPolicy.shouldUpload(WindowsLogLevel.ERROR, "windows_frame_processed"))
        // Dropped frames are recorded unless the drop reason is cadence_skipped.
        assertFalse(WindowsLogPolicy.shouldRecord("windows_frame_dropped", mapOf("drop_reason" to "cadence_skipped")))
        assertTrue(WindowsLogPolicy.shouldRecord("windows_frame_dropped", mapOf("drop_reason" to "busy")))
        // DEBUG is not uploaded for this event name, while INFO is.
        assertFalse(WindowsLogPolicy.shouldUpload(WindowsLogLevel.DEBUG, "anything"))
        assertTrue(WindowsLogPolicy.shouldUpload(WindowsLogLevel.INFO, "anything"))
        // `lua_failed` is ERROR even with a success category.
        assertEquals(WindowsLogLevel.ERROR, WindowsLogPolicy.recognitionLevel("lua_failed", mapOf("result_category" to "success")))
        // With no result category, a network completion is WARN. A successful payment order poll
        // drops to DEBUG, and other successes are INFO.
        assertEquals(WindowsLogLevel.WARN, WindowsLogPolicy.recognitionLevel("windows_network_complete", emptyMap()))
        val paymentPoll = mapOf("result_category" to "SUCCESS", "request_path" to "/api/v1/payment/wechat/native/orders/{id}")
        assertEquals(WindowsLogLevel.DEBUG, WindowsLogPolicy.recognitionLevel("windows_network_complete", paymentPoll))
        assertEquals(WindowsLogLevel.INFO, WindowsLogPolicy.recognitionLevel("windows_network_complete", mapOf("result_category" to "success")))
    }
}
