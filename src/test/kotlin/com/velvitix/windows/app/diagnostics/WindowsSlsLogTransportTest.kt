/*
 * Checks that WindowsClientLogger filters events by level, writes them to the local events file
 * and passes them, with some fields redacted, to WindowsSlsLogTransport. The transport batches the
 * events and posts them to a DiagnosticsTestServer built with 500. When an upload fails, the
 * transport reports windows_sls_upload_failed through reportLocal, and the latch lets the test
 * wait for that report before it closes the logger. After close the server holds two uploads, and
 * the last one still carries all 50 entries, so the refused batch stayed queued and was sent
 * again.
 */
package com.velvitix.windows.app.diagnostics

import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class WindowsSlsLogTransportTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `logger batches events to the log service with STS credentials and keeps a failed batch queued`() {
        DiagnosticsTestServer(500).use { server ->
            val failures = CountDownLatch(1)
            // reportLocal counts down only for the upload-failure event, so other local reports
            // leave the latch alone.
            val transport = WindowsSlsLogTransport(
                stsTokenProvider = server.stsProvider(),
                environment = "test",
                appVersion = "1.2.3",
                buildType = "release",
                config = WindowsSlsConfig(endpoint = server.endpoint),
                reportLocal = { name, _ -> if (name == "windows_sls_upload_failed") failures.countDown() },
            )
            // contextProvider adds user_id and access_token to each event; the upload is expected
            // to keep user_id and drop access_token.
            val logger = WindowsClientLogger(
                localReporter = WindowsDiagnosticsFileReporter(dir),
                slsTransport = transport,
                minimumLocalLevel = WindowsLogLevel.INFO,
                contextProvider = { mapOf("user_id" to "u1", "access_token" to "secret") },
            )
            // DEBUG is below the INFO minimum. The count of 50 with login_failed first shows that
            // this event is not uploaded, and the local-file check at the end shows it is not
            // written either.
            logger.log(WindowsLogLevel.DEBUG, "debug_only", "test")
            // The phone attribute is expected to be dropped, and the exception message masked from
            // token=abc to token=***.
            logger.log(WindowsLogLevel.WARN, "login_failed", "auth", mapOf("phone" to "13800138000"), IllegalStateException("token=abc"))
            // The 50th payload fills a batch and sends it at once; the server refuses it.
            repeat(49) { transport.reportPayload(mapOf("event_name" to "analytics_$it")) }
            assertTrue(failures.await(10, TimeUnit.SECONDS))
            logger.close()

            assertEquals(2, server.uploads.size)
            val sent = server.uploads.last()
            assertEquals("POST", sent.method)
            assertEquals("/logstores/client-log/track", sent.path)
            assertEquals("sts-token", sent.getHeader("x-acs-security-token"))
            assertTrue(sent.getHeader("Authorization")!!.startsWith("LOG ak:"))
            val body = JsonParser.parseString(sent.body.readUtf8()).asJsonObject
            assertEquals("client_log", body["__topic__"].asString)
            assertEquals("windows_client", body["__source__"].asString)
            val logs = body["__logs__"].asJsonArray
            // One WARN event plus 49 payloads gives 1 + 49 = 50 entries, the size that fills a
            // batch.
            assertEquals(50, logs.size())
            val first = logs[0].asJsonObject
            assertEquals("login_failed", first["event_name"].asString)
            assertEquals("WARN", first["level"].asString)
            assertEquals("u1", first["user_id"].asString)
            assertEquals("token=***", first["exception_message"].asString)
            assertTrue("access_token" !in first.keySet() && "phone" !in first.keySet())
            assertEquals("1.2.3", first["app_version"].asString)
            val local = Files.readString(dir.resolve("events.jsonl"))
            assertTrue("login_failed" in local && "debug_only" !in local)
        }
    }
}
