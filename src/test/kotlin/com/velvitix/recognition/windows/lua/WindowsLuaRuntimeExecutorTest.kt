package com.velvitix.recognition.windows.lua

import com.velvitix.windows.app.runtime.WindowsClasspathLuaScriptSource
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

// Runs over the windows_lua_jni stand-in that the Linux profile puts on the test classpath.
class WindowsLuaRuntimeExecutorTest {
    private val logs = mutableListOf<String>()
    private val executor = WindowsLuaRuntimeExecutor(
        object : WindowsLuaLogSink {
            override fun appendLuaLog(timestampMs: Long, level: String, source: String, message: String) {
                logs += "$level $source $message"
            }
        },
    )

    private val script = """
        calls = 0
        function main(input)
          calls = calls + 1
          native.log("info", "frame " .. calls)
          if input.spin then for _ = 1, 1000000000 do end end
          if input.number then return calls end
          return { calls = calls, io = type(io), execute = type(os.execute) }
        end
    """.trimIndent()

    @Test
    fun `main runs from the cached bytecode in a sandbox and a reset starts a fresh state`() {
        assertTrue(executor.compileAndCache(script).success)
        val first = executor.execute(emptyMap())
        assertTrue(first.success, first.failureReason)
        assertEquals(mapOf("calls" to 1, "io" to "nil", "execute" to "nil"), first.output)
        assertEquals(listOf("info windows_native frame 1"), logs)
        assertEquals(2, executor.execute(emptyMap()).output?.get("calls"))
        assertEquals(false, executor.lastExecutionMetricsSnapshot()?.vmRecreated)

        executor.resetRuntime("test_reset")
        assertTrue(executor.hasBytecodeCache)
        assertEquals(1, executor.execute(emptyMap()).output?.get("calls"))
        val metrics = executor.lastExecutionMetricsSnapshot()!!
        assertTrue(metrics.vmRecreated)
        assertEquals("test_reset", metrics.runtimeResetReason)
    }

    @Test
    fun `failures are reported and counted until the count is reset`() {
        assertEquals("compile_failed", executor.compileAndCache("function (").failureReason)
        assertTrue(executor.compileAndCache(script).success)
        val runaway = executor.execute(mapOf("spin" to true))
        assertTrue(runaway.failureReason!!.contains("instruction limit"), runaway.failureReason)
        // The state outlives the stopped loop, and a success clears the failure count.
        assertTrue(executor.execute(emptyMap()).success)
        val notTable = executor.execute(mapOf("number" to true))
        assertEquals("output_not_table", notTable.failureReason)
        assertNull(notTable.output)
        assertEquals("absent_missing", executor.executeFunction("absent", emptyMap()).failureReason)
        assertFalse(executor.isDisabledByFailure())

        assertTrue(executor.compileAndCache("calls = 0").success)
        assertEquals("main_missing", executor.execute(emptyMap()).failureReason)
        assertTrue(executor.isDisabledByFailure())
        executor.resetFailureCount()
        assertFalse(executor.isDisabledByFailure())
    }

    @Test
    fun `bundled business scripts count a play shown in two frames once`() {
        val joined = WindowsClasspathLuaScriptSource().loadScript()!!.source
        assertTrue(executor.compileAndCache(joined).success)
        fun card(label: String, x: Double) =
            mapOf("base_card" to label, "bounds" to mapOf("x" to x, "y" to 0.1, "w" to 0.1, "h" to 0.2))
        var state: Any? = null
        repeat(2) {
            val result = executor.execute(
                mapOf(
                    "recognized_pts" to listOf(card("K", 0.1), card("A", 0.25)),
                    "areas" to mapOf("previous" to mapOf("x" to 0, "y" to 0, "w" to 0.5, "h" to 0.5)),
                    "image_width" to 100, "image_height" to 100, "deck_count" to 1, "state" to state,
                ),
            )
            assertTrue(result.success, result.failureReason)
            val display = result.output!!["display"] as Map<*, *>
            assertEquals(mapOf("previous" to listOf(listOf("A", "K"))), display["played_cards"])
            assertEquals(3, (display["remaining_cards"] as Map<*, *>)["A"])
            state = result.output!!["state"]
        }
    }
}
