/*
 * Sends JSON HTTP requests to a configurable base URL and turns each response into a
 * WindowsNetworkResult. The get and post entry points build a request through baseRequest, which
 * adds metadata headers and an optional bearer token, then pass it to execute. execute runs the
 * blocking call on the IO dispatcher, reports a renewed token, and decodes the body through the
 * envelope decoder. It maps I/O failures to a transport result, then classifies session anomalies
 * and emits one diagnostics event for each request.
 */
package com.velvitix.windows.app.network

import com.velvitix.windows.app.session.WindowsSessionAnomalyKind
import com.google.gson.Gson
import java.io.IOException
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The base URL, token and metadata providers are called again for every request, so a changed
 * value applies to the next call.
 */
class WindowsNetworkService(
    private val baseUrlProvider: () -> String,
    private val tokenProvider: () -> String? = { null },
    private val client: OkHttpClient = defaultClient(),
    private val gson: Gson = Gson(),
    private val platformHeader: String = "windows",
    private val metadataProvider: () -> Map<String, String> = { mapOf("X-OS-Type" to platformHeader) },
    private val envelopeDecoder: WindowsApiEnvelopeDecoder = WindowsApiEnvelopeDecoder(gson),
    private val environmentName: String = "production",
    private val diagnostics: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    private val onSessionAnomaly: (WindowsSessionAnomalyKind, String) -> Unit = { _, _ -> },
    private val onTokenRenewed: (oldToken: String, newToken: String) -> Unit = { _, _ -> },
    private val clockMs: () -> Long = { System.currentTimeMillis() },
) {
    suspend fun <T> get(path: String, responseType: Type): WindowsNetworkResult<T> {
        return execute(baseRequest(path).get().build(), responseType)
    }

    suspend fun <T> get(
        path: String,
        queryParameters: Map<String, String>,
        responseType: Type,
    ): WindowsNetworkResult<T> {
        val builder = baseRequest(path)
        // Building once yields a parsed URL that query parameters can be appended to with
        // encoding; a repeated name is appended again rather than replaced.
        val url = builder.build().url.newBuilder().apply {
            queryParameters.forEach { (name, value) -> addQueryParameter(name, value) }
        }.build()
        return execute(builder.url(url).get().build(), responseType)
    }

    suspend fun <T> post(
        path: String,
        body: Any,
        responseType: Type,
    ): WindowsNetworkResult<T> {
        val json = gson.toJson(body)
        val builder = baseRequest(path)
        val requestBody = json.toRequestBody(JSON)
        return execute(builder.post(requestBody).build(), responseType)
    }

    private fun baseRequest(path: String): Request.Builder {
        // Trimming both sides joins the parts with exactly one slash, so a base ending in "/" plus
        // path "/a" still gives base/a.
        val baseUrl = baseUrlProvider().trimEnd('/')
        val cleanPath = path.trimStart('/')
        return Request.Builder()
            .url("$baseUrl/$cleanPath")
            .apply {
                metadataProvider().forEach { (name, value) -> header(name, value) }
                // A null or blank token sends no Authorization header, which leaves requestToken
                // empty in execute.
                tokenProvider()?.takeIf { it.isNotBlank() }?.let { header("Authorization", "Bearer $it") }
            }
    }

    private suspend fun <T> execute(
        request: Request,
        responseType: Type,
    ): WindowsNetworkResult<T> = withContext(Dispatchers.IO) {
        val startedAtMs = clockMs()
        // Empty when the request was unauthenticated; the renewal check and the anomaly policy
        // both depend on this.
        val requestToken = request.header("Authorization")?.removePrefix("Bearer ").orEmpty()
        val result = try {
            client.newCall(request).execute().use { response ->
                // A successful authorized response may carry a renewed bearer token.
                val renewedToken = response.header("Authorization")
                    ?.takeIf { it.startsWith("Bearer ") }
                    ?.removePrefix("Bearer ")
                    ?.takeIf { it.isNotBlank() }
                // Renewal is reported only for a successful response to a request that carried a
                // token; a throwing callback cannot fail the request.
                if (response.isSuccessful && requestToken.isNotBlank() && renewedToken != null) {
                    runCatching { onTokenRenewed(requestToken, renewedToken) }
                }
                // The body is decoded for every status code, so error envelopes still reach the
                // caller as results.
                envelopeDecoder.decode<T>(
                    response.code,
                    response.body?.string().orEmpty(),
                    responseType,
                )
            }
        } catch (_: IOException) {
            WindowsNetworkResult<T>(
                httpCode = -1,
                body = WindowsApiResponse(-1, "network unavailable", null),
                category = WindowsNetworkResultCategory.TRANSPORT,
            )
        }
        // This runs for transport failures too, which pass -1 as both the HTTP code and the
        // business code.
        WindowsSessionAnomalyPolicy.classify(
            request.url.encodedPath,
            requestToken.isNotBlank(),
            result.httpCode,
            result.body.code,
        )?.let { kind ->
            runCatching { onSessionAnomaly(kind, requestToken) }
        }
        runCatching {
            diagnostics(
                "windows_network_complete",
                mapOf(
                    "environment" to environmentName,
                    "request_path" to request.url.encodedPath,
                    "http_code" to result.httpCode,
                    "business_code" to result.body.code,
                    "elapsed_ms" to (clockMs() - startedAtMs).coerceAtLeast(0L),
                    "result_category" to result.category.name,
                    "response_data_shape" to result.dataShape.name,
                    "protocol_error_code" to result.protocolErrorCode,
                    "device_id_present" to !request.header("X-Device-ID").isNullOrBlank(),
                ),
            )
        }
        result
    }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()

        /**
         * The call timeout caps the whole call at 20 seconds, even when the connect and read
         * limits (10 s and 15 s) are not each reached.
         */
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS)
            .build()
    }
}
