package com.velvitix.windows.app.bootstrap

import com.velvitix.windows.app.settings.WindowsBuildEnvironment
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class WindowsAppBootstrapTest {
    // The DIRECTION config is the general client config; null means the server publishes none.
    @Volatile private var directionConfig: String? = null
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val data = when (request.path!!.substringBefore('?')) {
                    "/auth/sms/login" -> """{"is_new_user":false,"token":"t1","user":{"id":42,"username":"u","phone":"13812345678","avatarUrl":"","bio":"","isActive":true,"claimAgreed":true},"subscription":null}"""
                    "/api/v1/vip/subscription" -> """{"has_active":true,"subscription":{"plan_code":"vip_month","status":"active","type":"vip"},"vip_expire_time":"2099-01-01T00:00:00Z"}"""
                    "/api/v1/common-config" -> """{"customer_service_kf_url":"https://kf.example/1","diagnostic_mode_allowed":false}"""
                    "/api/v1/config/game" -> """{"expected_hand_count":17}"""
                    "/api/v1/config/client" -> directionConfig ?: "null"
                    else -> return MockResponse().setResponseCode(404)
                }
                return MockResponse().setBody("""{"code":200000,"message":"ok","data":$data}""")
            }
        }
        start()
    }
    // A clean data root: the settings, session, credentials and logs all live under user.home.
    private val previousHome = System.getProperty("user.home")

    init {
        System.setProperty("user.home", Files.createTempDirectory("bootstrap-home").toString())
        System.setProperty(WindowsBuildEnvironment.BASE_URL_PROPERTY, server.url("/").toString().trimEnd('/'))
    }

    private val bootstrap = WindowsAppBootstrap()

    @AfterTest
    fun stop() {
        System.setProperty("user.home", previousHome)
        System.clearProperty(WindowsBuildEnvironment.BASE_URL_PROPERTY)
        server.shutdown()
    }

    private suspend fun statusLines(refresh: Boolean) = bootstrap.hostStatus(refresh).let {
        it to WindowsHostStatusRenderer.lines(it.status)
    }

    @Test
    fun `host status renders the subscription and config refresh, and the DIRECTION config decides whether config is available`() = runBlocking {
        val (anonymous, anonymousLines) = statusLines(refresh = true)
        assertTrue("subscription: skipped_not_logged_in" in anonymousLines, anonymousLines.toString())
        // Without a DIRECTION config the refresh is partial and the UI keeps recording unavailable.
        assertEquals(WindowsHostStatusValue("empty"), anonymous.status.encryptedConfig)
        assertTrue("refresh: partial_failure" in anonymousLines)

        assertTrue(bootstrap.accountCoordinator.login("13812345678", "123456").isSuccess)
        directionConfig = """{"encrypted":"AAAA","version":"3"}"""
        val (refreshed, lines) = statusLines(refresh = true)
        for (line in listOf("session: logged_in", "user_id: 4***", "subscription: refreshed", "encrypted_config: refreshed", "refresh: refreshed")) {
            assertTrue(line in lines, lines.toString())
        }
        assertEquals("https://kf.example/1", refreshed.commonConfig?.customerServiceKfUrl)
        assertEquals(17, refreshed.gameConfig?.expectedHandCount)
        assertTrue(refreshed.status.warnings.isEmpty())

        val (offline, offlineLines) = statusLines(refresh = false)
        assertTrue("refresh: skipped_offline" in offlineLines)
        assertFalse(offlineLines.any { it.startsWith("subscription:") || it.startsWith("encrypted_config:") })
        assertNull(offline.commonConfig)
    }
}
