package com.velvitix.windows.app.diagnostics

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Locale.US keeps day and month names in English, and the UTC zone is required to format an
 * Instant.
 */
private val OSS_DATE_FORMATTER: DateTimeFormatter =
    DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
        .withZone(ZoneOffset.UTC)

/**
 * For example, 0 gives "Thu, 01 Jan 1970 00:00:00 GMT".
 */
internal fun formatOssDate(timestampMs: Long): String {
    return OSS_DATE_FORMATTER.format(Instant.ofEpochMilli(timestampMs))
}

/**
 * Base64 HMAC-SHA1 of stringToSign under the STS secret, as the log service and object storage
 * requests both sign.
 */
internal fun signHmacSha1(secret: String, stringToSign: String): String {
    val mac = Mac.getInstance("HmacSHA1")
    mac.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA1"))
    return Base64.getEncoder().encodeToString(mac.doFinal(stringToSign.toByteArray(Charsets.UTF_8)))
}
