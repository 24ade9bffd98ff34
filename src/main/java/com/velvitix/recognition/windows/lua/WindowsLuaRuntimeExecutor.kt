package com.velvitix.recognition.windows.lua

/**
 * Runs Lua scripts in one state of the native windows_lua_jni library. compileAndCache keeps the
 * script's bytecode; the state is built from it on the next call and is built again after
 * resetRuntime, so a reset never needs a recompile. logSink, when given, goes to
 * WindowsLuaNativeApi.init as each state opens, so the scripts' native.log lines reach it.
 */
class WindowsLuaRuntimeExecutor(
    private val logSink: WindowsLuaLogSink? = null,
) : WindowsLuaRuntime {
    private var bytecode: ByteArray? = null
    private var state: Long = 0L
    private var pendingResetReason: String? = null
    private var consecutiveFailures = 0
    private var lastMetrics: WindowsLuaExecutionMetrics? = null

    override val hasBytecodeCache: Boolean
        @Synchronized get() = bytecode != null

    @Synchronized
    override fun compileAndCache(source: String): WindowsLuaCompileResult {
        val startedAt = System.nanoTime()
        val compiled = try {
            WindowsLuaJni.compileAndDump(source)
        } catch (_: LinkageError) {
            return WindowsLuaCompileResult(false, NATIVE_UNAVAILABLE, mapOf("compileMs" to elapsedMs(startedAt)))
        } ?: return WindowsLuaCompileResult(false, "compile_failed", mapOf("compileMs" to elapsedMs(startedAt)))
        bytecode = compiled
        // A new script gets a fresh state, so globals of the previous one cannot leak into it.
        if (state != 0L) closeState("script_changed")
        return WindowsLuaCompileResult(
            true,
            metrics = mapOf("compileMs" to elapsedMs(startedAt), "bytecodeBytes" to compiled.size),
        )
    }

    @Synchronized
    override fun execute(input: Map<String, Any?>): WindowsLuaExecutionResult {
        val run = run("main", input, requireTable = true)
        @Suppress("UNCHECKED_CAST")
        return WindowsLuaExecutionResult(
            success = run.metrics.success,
            output = run.output as Map<String, Any>?,
            failureReason = run.metrics.failureReason,
            metrics = run.metrics.toDiagnosticMap(),
        )
    }

    @Synchronized
    override fun executeFunction(functionName: String, input: Map<String, Any?>): WindowsLuaValueExecutionResult {
        val run = run(functionName, input, requireTable = false)
        return WindowsLuaValueExecutionResult(
            success = run.metrics.success,
            output = run.output,
            failureReason = run.metrics.failureReason,
            metrics = run.metrics.toDiagnosticMap(),
        )
    }

    @Synchronized
    override fun resetFailureCount() {
        consecutiveFailures = 0
    }

    @Synchronized
    override fun resetRuntime(reason: String) {
        closeState(reason)
    }

    @Synchronized
    override fun lastExecutionMetricsSnapshot(): WindowsLuaExecutionMetrics? = lastMetrics

    @Synchronized
    override fun isDisabledByFailure(): Boolean = consecutiveFailures >= MAX_CONSECUTIVE_FAILURES

    @Synchronized
    override fun clearBytecodeCache() {
        bytecode = null
        closeState("bytecode_cache_cleared")
    }

    // Calls the global functionName with input as its one argument. Each stage's time goes to the
    // metrics; a failing stage keeps the time it took and later stages stay 0.
    private fun run(functionName: String, input: Map<String, Any?>, requireTable: Boolean): LuaRun {
        val startedAt = System.nanoTime()
        val stageMs = LongArray(STAGE_COUNT)
        var stage = 0
        var stageStartedAt = startedAt
        fun endStage() {
            val now = System.nanoTime()
            stageMs[stage++] = (now - stageStartedAt) / NANOS_PER_MS
            stageStartedAt = now
        }
        val created = state == 0L
        val resetReason = pendingResetReason.takeIf { created }
        var output: Any? = null
        var outputType: String? = null
        val failureReason = try {
            val luaState = ensureState()
            endStage()
            // Re-arming the hook restarts its instruction count, so the limit holds per call.
            WindowsLuaJni.setInstructionHook(luaState, INSTRUCTION_LIMIT)
            WindowsLuaJni.getGlobal(luaState, functionName)
            if (WindowsLuaJni.getType(luaState, -1) != WindowsLuaJni.LUA_TFUNCTION) {
                throw LuaRunFailure("${functionName}_missing")
            }
            endStage()
            WindowsLuaBridge.pushAny(luaState, input)
            endStage()
            if (WindowsLuaJni.pcall(luaState, 1, 1) != WindowsLuaJni.LUA_OK) {
                throw LuaRunFailure("pcall_failed: ${WindowsLuaJni.getErrorMessage(luaState)}")
            }
            endStage()
            val type = WindowsLuaJni.getType(luaState, -1)
            outputType = LUA_TYPE_NAMES.getOrElse(type) { "unknown" }
            output = WindowsLuaBridge.pullAny(luaState, -1)
            // A table holding a plain sequence comes back as a List, which is no output table.
            if (requireTable && output !is Map<*, *>) {
                output = null
                throw LuaRunFailure("output_not_table")
            }
            endStage()
            null
        } catch (failure: LuaRunFailure) {
            endStage()
            failure.reason
        } catch (_: LinkageError) {
            endStage()
            NATIVE_UNAVAILABLE
        }
        stage = CLEANUP_STAGE
        stageStartedAt = System.nanoTime()
        if (state != 0L) WindowsLuaJni.setTop(state, 0)
        endStage()
        consecutiveFailures = if (failureReason == null) 0 else consecutiveFailures + 1
        val metrics = WindowsLuaExecutionMetrics(
            success = failureReason == null,
            failureReason = failureReason,
            totalMs = elapsedMs(startedAt),
            ensureVmMs = stageMs[0],
            setupMs = stageMs[1],
            pushInputMs = stageMs[2],
            pcallMs = stageMs[3],
            pullOutputMs = stageMs[4],
            cleanupMs = stageMs[CLEANUP_STAGE],
            vmRecreated = created && state != 0L,
            runtimeResetReason = resetReason,
            outputType = outputType,
        )
        lastMetrics = metrics
        return LuaRun(output, metrics)
    }

    // Opens a state and runs the cached chunk in it, which defines the script's globals.
    private fun ensureState(): Long {
        if (state != 0L) return state
        val cached = bytecode ?: throw LuaRunFailure("script_not_compiled")
        val created = WindowsLuaJni.newState()
        if (created == 0L) throw LuaRunFailure(NATIVE_UNAVAILABLE)
        WindowsLuaJni.openLibs(created)
        WindowsLuaJni.removeDangerousFunctions(created)
        WindowsLuaJni.setInstructionHook(created, INSTRUCTION_LIMIT)
        WindowsLuaJni.registerNativeFunctions(created)
        logSink?.let(WindowsLuaNativeApi::init)
        if (WindowsLuaJni.loadBytecode(created, cached) != WindowsLuaJni.LUA_OK ||
            WindowsLuaJni.pcall(created, 0, 0) != WindowsLuaJni.LUA_OK
        ) {
            val message = WindowsLuaJni.getErrorMessage(created)
            WindowsLuaJni.closeState(created)
            throw LuaRunFailure("script_load_failed: $message")
        }
        state = created
        pendingResetReason = null
        return created
    }

    // The next call opens a new state and reports reason as its runtimeResetReason.
    private fun closeState(reason: String) {
        val current = state
        state = 0L
        pendingResetReason = reason
        if (current != 0L) WindowsLuaJni.closeState(current)
    }

    private fun elapsedMs(startedAt: Long): Long = (System.nanoTime() - startedAt) / NANOS_PER_MS

    private class LuaRun(val output: Any?, val metrics: WindowsLuaExecutionMetrics)

    private class LuaRunFailure(val reason: String) : Exception(reason)

    private companion object {
        const val NATIVE_UNAVAILABLE = "native_unavailable"
        const val INSTRUCTION_LIMIT = 20_000_000
        const val MAX_CONSECUTIVE_FAILURES = 3
        const val STAGE_COUNT = 6
        const val CLEANUP_STAGE = 5
        const val NANOS_PER_MS = 1_000_000L

        // Indexed by the Lua type tag, as WindowsLuaJni.getType returns it.
        val LUA_TYPE_NAMES = listOf(
            "nil", "boolean", "lightuserdata", "number", "string", "table", "function", "userdata", "thread",
        )
    }
}
