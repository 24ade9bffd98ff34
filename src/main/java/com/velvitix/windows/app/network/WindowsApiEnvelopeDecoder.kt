/*
 * Turns an HTTP status and raw body into a WindowsNetworkResult by parsing a JSON envelope with
 * code, message and data fields. Checks run in a fixed order: HTTP 401, malformed JSON or envelope
 * fields (PROTOCOL), unauthorized per WindowsSessionAnomalyPolicy (AUTH), and rejection by
 * WindowsApiSuccessPolicy (BUSINESS). Only after all of these pass is data converted with Gson
 * into the type argument of responseType.
 */
package com.velvitix.windows.app.network

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonParser
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

class WindowsApiEnvelopeDecoder(private val gson: Gson = Gson()) {
    fun <T> decode(httpCode: Int, rawBody: String, responseType: Type): WindowsNetworkResult<T> {
        // A 401 is classed as AUTH before the body is read, so its content is ignored.
        if (httpCode == 401) return authFailure()
        // Any parse exception becomes an invalid_json protocol failure.
        val root = runCatching { JsonParser.parseString(rawBody) }.getOrElse {
            return protocolFailure(httpCode, "invalid_json")
        }
        if (!root.isJsonObject) return protocolFailure(httpCode, "invalid_envelope")
        val envelope = root.asJsonObject
        // A missing, null or non-numeric code yields invalid_code.
        val code = runCatching { envelope.get("code")?.takeIf { !it.isJsonNull }?.asInt }.getOrNull()
            ?: return protocolFailure(httpCode, "invalid_code")
        // A missing or null message becomes empty; one that cannot be read as a string yields
        // invalid_message.
        val message = runCatching { envelope.get("message")?.takeIf { !it.isJsonNull }?.asString.orEmpty() }.getOrElse {
            return protocolFailure(httpCode, "invalid_message", code = code)
        }
        // Absent data is treated like an explicit JSON null.
        val rawData = envelope.get("data") ?: JsonNull.INSTANCE
        val dataShape = rawData.shape()
        // Checked before the success policy, so an unauthorized verdict outranks a business
        // failure; both keep non-null data as failureData.
        if (WindowsSessionAnomalyPolicy.isUnauthorized(httpCode, code)) {
            return WindowsNetworkResult(httpCode, WindowsApiResponse(code, message), WindowsNetworkResultCategory.AUTH, dataShape, failureData = rawData.takeIf { !it.isJsonNull })
        }
        if (!WindowsApiSuccessPolicy.isSuccess(httpCode, code)) {
            return WindowsNetworkResult(httpCode, WindowsApiResponse(code, message), WindowsNetworkResultCategory.BUSINESS, dataShape, failureData = rawData.takeIf { !it.isJsonNull })
        }
        if (rawData.isJsonNull) return WindowsNetworkResult(httpCode, WindowsApiResponse(code, message), dataShape = dataShape)
        // For example, a responseType of WindowsApiResponse<List<Foo>> yields List<Foo>; a
        // non-parameterized type has no argument to use.
        val dataType = (responseType as? ParameterizedType)?.actualTypeArguments?.firstOrNull()
            ?: return protocolFailure(httpCode, "missing_response_type", code = code, message = message, dataShape = dataShape)
        // A Gson exception or a null result both count as typed_data_decode.
        val data = runCatching { gson.fromJson<T>(rawData, dataType) }.getOrNull()
            ?: return protocolFailure(httpCode, "typed_data_decode", code = code, message = message, dataShape = dataShape)
        return WindowsNetworkResult(httpCode, WindowsApiResponse(code, message, data), dataShape = dataShape)
    }

    private fun <T> authFailure(): WindowsNetworkResult<T> = WindowsNetworkResult(401, WindowsApiResponse(401, "unauthorized"), WindowsNetworkResultCategory.AUTH)

    private fun <T> protocolFailure(
        httpCode: Int,
        reason: String,
        // A 2xx response without a usable business code is reported as -1.
        code: Int = if (httpCode in 200..299) -1 else httpCode,
        message: String = "protocol error",
        dataShape: WindowsJsonDataShape = WindowsJsonDataShape.NULL,
    ): WindowsNetworkResult<T> = WindowsNetworkResult(
        httpCode = httpCode,
        body = WindowsApiResponse(code, message),
        category = WindowsNetworkResultCategory.PROTOCOL,
        dataShape = dataShape,
        protocolErrorCode = reason,
    )

    private fun JsonElement.shape(): WindowsJsonDataShape = when {
        isJsonNull -> WindowsJsonDataShape.NULL
        isJsonObject -> WindowsJsonDataShape.OBJECT
        isJsonArray -> WindowsJsonDataShape.ARRAY
        asJsonPrimitive.isString -> WindowsJsonDataShape.STRING
        asJsonPrimitive.isNumber -> WindowsJsonDataShape.NUMBER
        else -> WindowsJsonDataShape.BOOLEAN
    }
}
