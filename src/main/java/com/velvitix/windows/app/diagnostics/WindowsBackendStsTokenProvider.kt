/*
 * Fetches an STS token from the backend with an HTTP GET, then unwraps it from a JSON envelope.
 * The request carries an OS header and, when one is available, a bearer token. Any failure
 * surfaces as an IllegalStateException from check, either for a non-2xx HTTP status or for a
 * business code outside SUCCESS_CODES.
 */
package com.velvitix.windows.app.diagnostics

import com.velvitix.windows.app.WindowsJson
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.OkHttpClient
import okhttp3.Request

internal class WindowsBackendStsTokenProvider(
    private val baseUrlProvider: () -> String,
    private val tokenProvider: () -> String? = { null },
    private val client: OkHttpClient = OkHttpClient(),
    private val gson: Gson = WindowsJson.default,
) : WindowsStsTokenProvider {
    override fun fetch(): WindowsStsToken {
        val request = Request.Builder()
            .url("${baseUrlProvider().trimEnd('/')}/api/v1/sts")
            .header("X-OS-Type", "windows")
            .get()
        // The Authorization header is added only when tokenProvider returns a non-blank value, so
        // a null or blank token sends the request without it.
        tokenProvider()
            ?.takeIf { it.isNotBlank() }
            ?.let { request.header("Authorization", "Bearer $it") }
        // The use block closes the response on every path, including when check throws.
        client.newCall(request.build()).execute().use { response ->
            val body = response.body?.string().orEmpty()
            check(response.isSuccessful) { "STS HTTP ${response.code}" }
            val envelope: WindowsStsEnvelope = gson.fromJson(
                body,
                object : TypeToken<WindowsStsEnvelope>() {}.type,
            )
            val data = envelope.data
            // Both conditions must hold, so a response with code 200 but a missing data field
            // still throws; the message is cut to its first 120 characters.
            check(envelope.code in SUCCESS_CODES && data != null) {
                "STS business ${envelope.code}: ${envelope.message.take(120)}"
            }
            return data
        }
    }

    private data class WindowsStsEnvelope(
        val code: Int = -1,
        val message: String = "",
        val data: WindowsStsToken? = null,
    )

    private companion object {
        // Business codes the backend reports for a successful response.
        val SUCCESS_CODES = setOf(0, 200, 200000)
    }
}
