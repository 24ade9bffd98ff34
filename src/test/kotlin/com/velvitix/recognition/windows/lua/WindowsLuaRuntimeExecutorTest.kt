/*
 * Runs WindowsLuaRuntimeExecutor on one script whose main counts calls in a global, logs through
 * native.log, and on request spins or returns a number. The first test checks the sandbox, state
 * kept between runs, and the bytecode cache surviving a runtime reset. The second checks each
 * failure reason and the failure count that disables the executor.
 */
package com.velvitix.recognition.windows.lua

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

// Runs over the windows_lua_jni stand-in that the Linux profile puts on the test classpath.
class WindowsLuaRuntimeExecutorTest {
    /**
     * Each log line is level, source and message joined by spaces, so an assertion can match the
     * whole line.
     */
    private val logs = mutableListOf<String>()
    /**
     * JUnit makes a new test instance for each test method by default, so each test gets its own
     * executor and log list.
     */
    private val executor = WindowsLuaRuntimeExecutor(
        object : WindowsLuaLogSink {
            override fun appendLuaLog(timestampMs: Long, level: String, source: String, message: String) {
                logs += "$level $source $message"
            }
        },
    )

    /**
     * spin runs a billion-step loop that has to be stopped by the instruction limit. number makes
     * main return a bare count instead of a table.
     */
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
        // type() gives "nil" for io and os.execute, so the script cannot reach either inside the
        // sandbox.
        assertEquals(mapOf("calls" to 1, "io" to "nil", "execute" to "nil"), first.output)
        assertEquals(listOf("info windows_native frame 1"), logs)
        // The count reaching 2 shows globals last from one execution to the next, and the metrics
        // confirm the VM was not recreated.
        assertEquals(2, executor.execute(emptyMap()).output?.get("calls"))
        assertEquals(false, executor.lastExecutionMetricsSnapshot()?.vmRecreated)

        // The reset keeps the compiled bytecode but drops the Lua state, so calls starts again at
        // 1 and the metrics record the reason given.
        executor.resetRuntime("test_reset")
        assertTrue(executor.hasBytecodeCache)
        assertEquals(1, executor.execute(emptyMap()).output?.get("calls"))
        val metrics = executor.lastExecutionMetricsSnapshot()!!
        assertTrue(metrics.vmRecreated)
        assertEquals("test_reset", metrics.runtimeResetReason)
    }

    @Test
    fun `failures are reported and counted until the count is reset`() {
        // A syntax error is reported as compile_failed.
        assertEquals("compile_failed", executor.compileAndCache("function (").failureReason)
        assertTrue(executor.compileAndCache(script).success)
        val runaway = executor.execute(mapOf("spin" to true))
        assertTrue(runaway.failureReason!!.contains("instruction limit"), runaway.failureReason)
        // The state outlives the stopped loop, and a success clears the failure count.
        assertTrue(executor.execute(emptyMap()).success)
        // A non-table return fails with output_not_table and gives no output map.
        val notTable = executor.execute(mapOf("number" to true))
        assertEquals("output_not_table", notTable.failureReason)
        assertNull(notTable.output)
        // A function that does not exist is reported as its name followed by _missing.
        assertEquals("absent_missing", executor.executeFunction("absent", emptyMap()).failureReason)
        assertFalse(executor.isDisabledByFailure())

        // This recompile replaces the cached script with one that has no main.
        assertTrue(executor.compileAndCache("calls = 0").success)
        // By this failure the count has reached the disabling limit.
        assertEquals("main_missing", executor.execute(emptyMap()).failureReason)
        assertTrue(executor.isDisabledByFailure())
        executor.resetFailureCount()
        assertFalse(executor.isDisabledByFailure())
    }
}
