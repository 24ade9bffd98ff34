package com.velvitix.windows.app.ui.controller

import java.nio.file.Files
import java.nio.file.Paths
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Runs stubs/backend/server.py with its test endpoints on a free local port, its log in a file;
 * stopped by its process.
 */
class BackendStandIn : AutoCloseable {
    private val data = Files.createTempDirectory("backend-stand-in")
    private val log = data.resolve("server.log")
    private val process = ProcessBuilder(
        "python3", Paths.get("stubs/backend/server.py").toAbsolutePath().toString(),
        "--port", "0", "--data", data.resolve("state").toString(), "--test",
    ).redirectErrorStream(true).redirectOutput(log.toFile()).start()

    val baseUrl: String = awaitLog { Regex("listening on (http://\\S+)").find(it)?.groupValues?.get(1) }

    /** The last code the stand-in logged for this phone. */
    fun smsCode(phone: String): String =
        awaitLog { text -> Regex("sms-code phone=$phone code=(\\d{4})").findAll(text).lastOrNull()?.groupValues?.get(1) }

    /** Grants a tier through the test-only endpoint; negative days leave it expired. */
    fun grant(phone: String, type: String, days: Int) {
        post("/test/grant", """{"phone_number":"$phone","type":"$type","days":$days}""")
    }

    /** Marks an order paid through the test-only endpoint, which also grants its plan. */
    fun pay(outTradeNo: String) = post("/test/orders/$outTradeNo/pay", "{}")

    private fun post(path: String, body: String) {
        val request = Request.Builder().url("$baseUrl$path")
            .post(body.toRequestBody("application/json".toMediaType())).build()
        OkHttpClient().newCall(request).execute().use { check(it.isSuccessful) { "$path failed: ${it.code}" } }
    }

    private fun <T : Any> awaitLog(find: (String) -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            find(if (Files.exists(log)) Files.readString(log) else "")?.let { return it }
            check(process.isAlive && System.currentTimeMillis() < deadline) { "backend stand-in: ${Files.readString(log)}" }
            Thread.sleep(20)
        }
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
