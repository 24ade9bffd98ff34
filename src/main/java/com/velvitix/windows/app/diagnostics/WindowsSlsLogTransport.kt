/*
 * Queues string-map payloads and sends them in batches to a log service's track endpoint. Each
 * batch request is signed with HMAC-SHA1 using a freshly fetched STS token. report turns a
 * WindowsLogEvent into a payload, or drops it if the log policy refuses it. reportPayload adds to
 * a bounded deque shared with one scheduled sender thread. That thread flushes every five seconds,
 * and also as soon as a full batch is queued. close stops intake, gives one last flush a bounded
 * wait, and then shuts the thread down.
 */
package com.velvitix.windows.app.diagnostics

import com.google.gson.Gson
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Queues log payloads and sends them in batches from one daemon thread to the log service's
 * JSON track API, signed with STS credentials. A failed batch stays queued for the next flush;
 * failures go to reportLocal and never reach the caller.
 */
internal class WindowsSlsLogTransport(
    private val stsTokenProvider: WindowsStsTokenProvider,
    private val environment: String,
    private val appVersion: String,
    private val buildType: String,
    private val config: WindowsSlsConfig = WindowsSlsConfig(),
    private val reportLocal: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) : AutoCloseable {
    // Shared by caller threads and the sender thread, so every access holds its monitor; it never
    // holds more than MAX_PENDING entries.
    private val pending = ArrayDeque<Map<String, String>>()
    private val client = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()
    private val gson = Gson()
    // With a single thread, scheduled and on-demand flushes never overlap, so two batches are
    // never in flight at once.
    private val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "windows-sls-log-transport").apply { isDaemon = true }
    }

    @Volatile
    private var closed = false

    init {
        // The delay counts from the end of the previous flush, so a slow send does not stack up
        // runs.
        executor.scheduleWithFixedDelay(::flush, FLUSH_INTERVAL_MS, FLUSH_INTERVAL_MS, TimeUnit.MILLISECONDS)
    }

    fun report(event: WindowsLogEvent) {
        if (!WindowsLogPolicy.shouldUpload(event.level, event.name, event.properties)) return
        // Event properties are copied first, so the fixed keys below overwrite same-named
        // properties, while environment, app_version and build_type keep any caller value.
        val payload = LinkedHashMap(event.properties)
        payload["event_name"] = event.name
        payload["level"] = event.level.name
        payload["category"] = event.category
        payload["event_time_ms"] = event.timestampMs.toString()
        payload["platform"] = "windows"
        payload.putIfAbsent("environment", environment)
        payload.putIfAbsent("app_version", appVersion)
        payload.putIfAbsent("build_type", buildType)
        event.exceptionType?.let { payload["exception_type"] = it }
        event.exceptionMessage?.let { payload["exception_message"] = it }
        event.stackTrace?.let { payload["stack_trace"] = it }
        reportPayload(payload)
    }

    fun reportPayload(payload: Map<String, String>) {
        // Payloads arriving after close are dropped without notice.
        if (closed) return
        val batchReady = synchronized(pending) {
            // When the service stays unreachable, the oldest payloads give way to new ones.
            if (pending.size >= MAX_PENDING) pending.removeFirst()
            pending.addLast(payload)
            pending.size >= BATCH_SIZE
        }
        // After close, the executor rejects new tasks, and runCatching absorbs that rejection.
        if (batchReady) runCatching { executor.execute(::flush) }
    }

    // Sends what is still queued, waiting a bounded time, then stops the sender thread.
    override fun close() {
        if (closed) return
        closed = true
        // shutdownNow interrupts a send still running past the timeout, and whatever is still
        // queued is lost.
        runCatching { executor.submit(::flush).get(CLOSE_TIMEOUT_SECONDS, TimeUnit.SECONDS) }
        executor.shutdownNow()
    }

    private fun flush() {
        while (true) {
            val batch = synchronized(pending) {
                List(minOf(BATCH_SIZE, pending.size)) { pending.removeFirst() }
            }
            if (batch.isEmpty()) return
            // On success the loop drains the next batch; on failure it stops, and the next
            // scheduled run retries.
            val failure = runCatching { send(batch) }.exceptionOrNull() ?: continue
            synchronized(pending) {
                // Re-adding in reverse restores the original order at the front, so batch [a, b,
                // c] before queue [d] gives [a, b, c, d]. Payloads beyond the cap are dropped.
                batch.asReversed().forEach { if (pending.size < MAX_PENDING) pending.addFirst(it) }
            }
            runCatching {
                reportLocal(
                    "windows_sls_upload_failed",
                    mapOf(
                        "error_type" to failure.javaClass.simpleName,
                        "error_message" to WindowsLogFieldPolicy.sanitizeThrowableMessage(failure.message),
                        "batch_size" to batch.size,
                        "logstore" to config.logstore,
                    ),
                )
            }
            return
        }
    }

    private fun send(batch: List<Map<String, String>>) {
        val token = stsTokenProvider.fetch()
        val body = gson.toJson(
            mapOf(
                "__topic__" to config.topic,
                "__source__" to config.source,
                "__logs__" to batch,
            ),
        ).toByteArray(Charsets.UTF_8)
        val resource = "/logstores/${config.logstore}/track"
        val date = formatOssDate(System.currentTimeMillis())
        // Uppercase hex MD5 of the exact body bytes sent, which the signature also covers.
        val contentMd5 = MessageDigest.getInstance("MD5").digest(body)
            .joinToString("") { "%02X".format(it) }
        // Sorted keys give the canonical header order in the string to sign, and the same map sets
        // the request headers, so signed and sent values match.
        val logHeaders = sortedMapOf(
            "x-acs-security-token" to token.securityToken,
            "x-log-apiversion" to API_VERSION,
            "x-log-bodyrawsize" to body.size.toString(),
            "x-log-signaturemethod" to "hmac-sha1",
        )
        // This yields "POST", the MD5, the content type, the date, then one "name:value" line per
        // sorted header, and finally the resource path, all joined by newlines.
        val stringToSign = listOf("POST", contentMd5, CONTENT_TYPE, date).joinToString("\n") + "\n" +
            logHeaders.entries.joinToString("\n") { "${it.key}:${it.value}" } + "\n" + resource
        val signature = signHmacSha1(token.accessKeySecret, stringToSign)
        val request = Request.Builder()
            .url(baseUrl() + resource)
            .header("Date", date)
            .header("Content-MD5", contentMd5)
            .header("Authorization", "LOG ${token.accessKeyId}:$signature")
            .apply { logHeaders.forEach { (name, value) -> header(name, value) } }
            .post(body.toRequestBody(CONTENT_TYPE.toMediaType()))
            .build()
        // A non-2xx status throws, so flush puts the batch back in the queue.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("SLS HTTP ${response.code}")
        }
    }

    // A bare host gets the project as its subdomain; an endpoint with a scheme is used as given.
    private fun baseUrl(): String =
        if (config.endpoint.contains("://")) config.endpoint.trimEnd('/')
        else "https://${config.project}.${config.endpoint}"

    private companion object {
        const val API_VERSION = "0.6.0"
        const val CONTENT_TYPE = "application/json"
        /**
         * A full batch both triggers an immediate flush and caps each request's size.
         */
        const val BATCH_SIZE = 50
        const val MAX_PENDING = 1_000
        const val FLUSH_INTERVAL_MS = 5_000L
        const val CLOSE_TIMEOUT_SECONDS = 5L
    }
}
