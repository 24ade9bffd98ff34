/*
 * Serves a local `MockWebServer` whose dispatcher answers the STS path with fixed temporary
 * credentials and records every other request as an upload. Uploads get the next status from the
 * queue given to the constructor, then 200 once it is empty. The helper factories build an STS
 * provider and an OSS uploader pointed at this server, so the code under test signs and sends real
 * HTTP requests to it.
 */
package com.velvitix.windows.app.diagnostics

import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * A local endpoint for the backend STS call and the log and object uploads. Uploads answer with
 * the next status from [uploadStatuses], then 200.
 */
internal class DiagnosticsTestServer(vararg uploadStatuses: Int) : AutoCloseable {
    /**
     * Consumed one status per upload: `DiagnosticsTestServer(500)` fails the first upload, and
     * every later one gets 200.
     */
    private val statuses = ArrayDeque(uploadStatuses.toList())
    /**
     * A concurrent list, because the server's dispatch threads append to it while tests read it.
     */
    val uploads = CopyOnWriteArrayList<RecordedRequest>()
    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path == "/api/v1/sts") {
                    return MockResponse().setBody(
                        """{"code":0,"data":{"access_key_id":"ak","access_key_secret":"sk","security_token":"sts-token","expiration":"x"}}""",
                    )
                }
                uploads += request
                // Synchronized because dispatch may run on more than one server thread.
                return MockResponse().setResponseCode(synchronized(statuses) { statuses.removeFirstOrNull() } ?: 200)
            }
        }
        start()
    }
    /**
     * The trailing slash is trimmed so callers can append "/bucket/…" paths.
     */
    val endpoint: String = server.url("/").toString().trimEnd('/')

    fun stsProvider() = WindowsBackendStsTokenProvider(baseUrlProvider = { endpoint }, tokenProvider = { "user-token" })

    fun ossUploader() = WindowsOssDiagnosticObjectUploader(stsProvider(), WindowsOssConfig(endpoint = endpoint, bucket = "bucket"))

    override fun close() = server.shutdown()
}
