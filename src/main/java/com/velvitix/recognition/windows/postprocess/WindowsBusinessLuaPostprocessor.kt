/*
 * Turns each recognition observation into a display result by running a business Lua script, and
 * keeps the script's state from one frame to the next. A frame loads the script bundle and
 * recompiles it only when its source name or identity changes. It then builds the Lua input from
 * the observation, the carried state and a frame counter, runs the script, and maps the output
 * into a PostprocessResult. The carried state, the last good display, the compile markers and the
 * counter are shared by the public methods, which are all synchronized. Every failure path returns
 * an error result whose display is the last good one or, if there is none, the detector labels.
 */
package com.velvitix.recognition.windows.postprocess

import com.velvitix.recognition.core.pipeline.RecognitionObservation
import com.velvitix.recognition.core.postprocess.CoreLuaDisplayAdapter
import com.velvitix.recognition.core.postprocess.DisplayPayload
import com.velvitix.recognition.core.postprocess.PostprocessResult
import com.velvitix.recognition.core.postprocess.RecognitionPostprocessor
import com.velvitix.recognition.windows.lua.WindowsBusinessLuaScriptSource
import com.velvitix.recognition.windows.lua.WindowsLuaNativeApi
import com.velvitix.recognition.windows.lua.WindowsLuaRuntime
import com.velvitix.recognition.windows.lua.WindowsLuaRuntimeExecutor

class WindowsBusinessLuaPostprocessor(
    private val scriptSource: WindowsBusinessLuaScriptSource,
    private val runtime: WindowsLuaRuntime = WindowsLuaRuntimeExecutor(),
    private val inputBuilder: WindowsLuaInputBuilder = WindowsLuaInputBuilder(),
    private val ocrAvailableProvider: () -> Boolean = WindowsLuaNativeApi::isOcrAvailable,
) : RecognitionPostprocessor, WindowsResettablePostprocessor, AutoCloseable {
    private var persistedState: Map<String, Any?>? = null
    private var lastSuccessfulDisplay: DisplayPayload? = null
    private var compiledSourceName: String? = null
    private var compiledSourceIdentity: String? = null
    private var frameCounter: Long = 0

    @Synchronized
    override fun process(observation: RecognitionObservation): PostprocessResult {
        // The counter goes up before any step that can fail, so failed frames are counted too;
        // after a reset the first frame sees 1.
        frameCounter += 1
        // This is built up front because every failure return below needs it.
        val fallbackDisplay = detectorFallback(observation)
        val bundle = scriptSource.loadScript()
            ?: return failure(
                "windows_lua_script_unavailable",
                "Windows Lua script source is unavailable",
                fallbackDisplay,
                mapOf("postprocess_status" to "failed"),
            )
        // The checksum is preferred; without one, the hash of the source text stands in as the
        // identity.
        val sourceIdentity = bundle.checksum ?: bundle.source.hashCode().toString()
        // On the first call both markers are null, so the script always compiles then; later a
        // change in either the name or the identity triggers a recompile.
        if (compiledSourceName != bundle.sourceName || compiledSourceIdentity != sourceIdentity) {
            val compile = runtime.compileAndCache(bundle.source)
            if (!compile.success) {
                return failure(
                    "windows_lua_compile_failed",
                    compile.failureReason ?: "Windows Lua compile failed",
                    fallbackDisplay,
                    compile.metrics + mapOf(
                        "postprocess_status" to "failed",
                        "script_source" to bundle.sourceName,
                        "lua_failure_reason" to compile.failureReason,
                    ),
                )
            }
            // The markers are set only after a successful compile, so a failed compile is retried
            // on the next frame.
            compiledSourceName = bundle.sourceName
            compiledSourceIdentity = sourceIdentity
        }
        // True once the persisted state holds a non-empty list of initial hands.
        val hasInitialHands = (persistedState?.get("player_init_hands") as? List<*>)?.isNotEmpty() == true
        val input = inputBuilder.build(
            observation,
            persistedState,
            frameCounter,
            hasInitialHands,
        )
        // When this fails, persistedState is left as it was, so the next frame runs with the last
        // state the script returned.
        val execute = runtime.execute(input)
        if (!execute.success) {
            val reason = execute.failureReason ?: "execute_failed"
            return failure(
                executionErrorCode(reason),
                reason,
                fallbackDisplay,
                execute.metrics + mapOf(
                    "postprocess_status" to "failed",
                    "script_source" to bundle.sourceName,
                    "lua_failure_reason" to reason,
                ),
            )
        }
        val output = execute.output
            ?: return failure(
                "windows_lua_output_invalid",
                "Windows Lua output is missing",
                fallbackDisplay,
                execute.metrics + mapOf(
                    "postprocess_status" to "failed",
                    "script_source" to bundle.sourceName,
                ),
            )
        // The state is replaced as a whole; if the output has no "state" map it becomes null and
        // the carried state is dropped.
        persistedState = output["state"].asStringKeyMap()
        // When the adapter gives nothing, the detector fallback is used, and that fallback is also
        // stored as the last successful display.
        val display = CoreLuaDisplayAdapter.toDisplayPayload(output["display"].asStringKeyMap()) ?: fallbackDisplay
        lastSuccessfulDisplay = display
        // Later puts overwrite earlier keys: runtime metrics can replace the fixed entries, and
        // the script's own diagnostics, applied last, can replace any of them, including
        // postprocess_status.
        val diagnostics = linkedMapOf<String, Any?>()
        diagnostics["postprocess_status"] = "ok"
        diagnostics["postprocess_source"] = "windows_business_lua"
        diagnostics["script_source"] = bundle.sourceName
        diagnostics["script_version"] = bundle.version
        diagnostics["script_checksum"] = bundle.checksum
        diagnostics["ocr_available"] = ocrAvailableProvider()
        diagnostics.putAll(execute.metrics)
        diagnostics.putAll(output["diagnostics"].asStringKeyMap().orEmpty())
        return PostprocessResult(
            displayPayload = display,
            events = output["events"].events(),
            needsBlackScreenCheck = output["needs_black_screen_check"] as? Boolean ?: false,
            diagnostics = diagnostics.withoutNullValues(),
        )
    }

    @Synchronized
    override fun resetGame() {
        persistedState = null
        lastSuccessfulDisplay = null
        frameCounter = 0
        runtime.resetRuntime("manual_game_reset")
    }

    @Synchronized
    override fun close() {
        persistedState = null
        lastSuccessfulDisplay = null
        frameCounter = 0
        runtime.resetRuntime("pipeline_close")
    }

    private fun detectorFallback(observation: RecognitionObservation): DisplayPayload {
        val labels = observation.recognizedCards.map { it.label }
        return DisplayPayload(
            availableCardLabelsOverride = labels,
        )
    }

    private fun failure(
        code: String,
        message: String,
        fallbackDisplay: DisplayPayload,
        diagnostics: Map<String, Any?>,
    ): PostprocessResult {
        // Keeping the last good display means a single failed frame still shows the previous
        // result instead of the raw labels; the source key is added last and overrides any same
        // key in the diagnostics.
        return PostprocessResult(
            displayPayload = lastSuccessfulDisplay ?: fallbackDisplay,
            diagnostics = (diagnostics + mapOf("postprocess_source" to "windows_business_lua")).withoutNullValues(),
            errorCode = code,
            errorMessage = message,
        )
    }

    private fun executionErrorCode(reason: String): String {
        // Only these three runtime reasons get their own codes; any other reason maps to the
        // generic execute-failed code.
        return when (reason) {
            "output_not_table" -> "windows_lua_output_invalid"
            "native_unavailable" -> "windows_lua_native_unavailable"
            "main_missing" -> "windows_lua_main_missing"
            else -> "windows_lua_execute_failed"
        }
    }

    // Copies a map into a new one whose keys are converted to strings.
    private fun Any?.asStringKeyMap(): Map<String, Any?>? {
        val map = this as? Map<*, *> ?: return null
        // Keys that become the same string collapse, and the later entry wins: for example, keys 1
        // and "1" leave one entry "1".
        return map.entries.associate { it.key.toString() to it.value }
    }

    private fun Any?.events(): List<Map<String, Any>> {
        val list = this as? List<*> ?: return emptyList()
        // Elements that are not maps are dropped, and null values are removed from each event.
        return list.mapNotNull { it.asStringKeyMap()?.withoutNullValues() }
    }

    // Result maps hold no null values: null entries are left out.
    private fun Map<String, Any?>.withoutNullValues(): Map<String, Any> =
        entries.mapNotNull { (key, value) -> value?.let { key to it } }.toMap()
}
