/*
 * Runs WindowsModelCenterLuaBundleSource against a MockWebServer through the real chain of
 * ModelCenterResolveFunction, WindowsConfigRepository, WindowsConfigApi and WindowsNetworkService.
 * prepare posts the resolve request. An answer whose strategy has an empty lua object makes it
 * fall back to the bundled scripts, and a 503 makes it fall back too, with a different reason.
 * After the fallback both script sources load the bundled scripts, their snapshots report them
 * ready, and the cache directory stays empty.
 */
package com.velvitix.windows.app.host

import com.velvitix.windows.app.bootstrap.ModelCenterResolveFunction
import com.velvitix.windows.app.network.WindowsNetworkService
import com.velvitix.windows.app.network.config.WindowsConfigApi
import com.velvitix.windows.app.network.config.WindowsConfigRepository
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

class WindowsModelCenterLuaBundleSourceTest {
    private val server = MockWebServer().apply { start() }
    private val cacheRoot = Files.createTempDirectory("lua-bundle")
    private val source = WindowsModelCenterLuaBundleSource(
        cacheRoot = cacheRoot,
        productId = "windowsApp",
        appVersionName = "1.0.0",
        appVersionCode = 100,
        currentUserId = { "u1" },
        resolve = ModelCenterResolveFunction(
            WindowsConfigRepository(WindowsConfigApi(WindowsNetworkService({ server.url("/").toString() }))),
        ),
    )
    /**
     * The request body is later checked for the game name Game and the player count 3.
     */
    private val request = WindowsLuaBundleRequest("Game", "standard", 3, 1)

    @AfterTest
    fun stop() = server.shutdown()

    @Test
    fun `without published Lua the bundled scripts are served`() = runBlocking {
        server.enqueue(
            MockResponse().setBody(
                """{"code":200000,"message":"ok","data":{"selection_id":"s1","package":{},
                "strategy":{"strategy_id":"","strategy_version":"","lua":{},"model_routes":{}}}}""",
            ),
        )
        // The empty lua object yields the bundled result with the reason model_center_lua_invalid.
        assertEquals(WindowsLuaBundlePrepareResult("bundled", fallbackReason = "model_center_lua_invalid"), source.prepare(request))
        val sent = server.takeRequest()
        assertEquals("/api/v1/model-center/resolve", sent.path)
        val body = sent.body.readUtf8()
        assertTrue(""""platform":"android"""" in body && """"game_name":"Game"""" in body && """"player_count":3""" in body, body)

        val bundled = source.businessScriptSource.loadScript()!!
        // The bundled business source is these seven scripts, in this order, joined by commas.
        assertEquals("utils,lua_state,area_processor,strategy_standard,strategy_guandan,game_logic,main", bundled.sourceName)
        val business = source.businessLuaSnapshot()
        // The business snapshot mirrors the loaded script's name and checksum and marks it ready.
        assertEquals(listOf<Any?>(bundled.sourceName, bundled.checksum, true), listOf(business.source, business.checksum, business.ready))
        assertTrue(source.preprocessScriptSource.loadScript()!!.isNotBlank())
        assertTrue(source.preprocessLuaSnapshot().ready)
        // The fallback writes nothing under cacheRoot.
        assertTrue(Files.list(cacheRoot).use { it.count() } == 0L)

        server.enqueue(MockResponse().setResponseCode(503))
        // An HTTP failure is told apart from an invalid answer by the reason
        // model_center_unavailable.
        assertEquals("model_center_unavailable", source.prepare(request).fallbackReason)
    }
}
