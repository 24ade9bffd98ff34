package com.velvitix.windows.app.diagnostics

import java.io.IOException
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Puts diagnostic files into object storage with a signed PUT, using STS credentials fetched for
 * each upload. Errors are thrown to the dispatchers, which keep the work queued.
 */
internal class WindowsOssDiagnosticObjectUploader(
    private val sts: WindowsStsTokenProvider,
    private val config: WindowsOssConfig = WindowsOssConfig(),
) : WindowsDiagnosticObjectUploader {
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    override suspend fun uploadFile(file: Path, objectKey: String, contentType: String): String =
        withContext(Dispatchers.IO) {
            val token = sts.fetch()
            val date = formatOssDate(System.currentTimeMillis())
            // Canonical headers are the x-oss-* headers, lowercase and sorted, one per line.
            val stringToSign = "PUT\n\n$contentType\n$date\n" +
                "x-oss-security-token:${token.securityToken}\n" +
                "/${config.bucket}/$objectKey"
            val signature = signHmacSha1(token.accessKeySecret, stringToSign)
            val url = objectUrl(objectKey)
            val request = Request.Builder()
                .url(url)
                .header("Date", date)
                .header("x-oss-security-token", token.securityToken)
                .header("Authorization", "OSS ${token.accessKeyId}:$signature")
                .put(file.toFile().asRequestBody(contentType.toMediaType()))
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("OSS HTTP ${response.code}")
            }
            url
        }

    // For example "windows/u1/diag_1/segment_2/segment_bundle.zip".
    override fun objectKey(userId: String, sessionId: String, segmentId: String, fileName: String): String =
        listOf(config.keyPrefix, userId, sessionId, segmentId, fileName).joinToString("/")

    // A bare host gets the bucket as its subdomain; an endpoint with a scheme takes the bucket as
    // the first path segment.
    private fun objectUrl(objectKey: String): String =
        if (config.endpoint.contains("://")) "${config.endpoint.trimEnd('/')}/${config.bucket}/$objectKey"
        else "https://${config.bucket}.${config.endpoint}/$objectKey"
}
