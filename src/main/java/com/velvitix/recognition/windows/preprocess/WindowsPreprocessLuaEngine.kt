/*
 * Loads a Lua preprocessing script, compiles it into the runtime's bytecode cache, and calls its
 * functions to get native parameters, colour rules and per-frame decisions. Every query first
 * calls ensureLoaded, and if loading or execution fails it falls back to parser defaults or a
 * fixed dropped decision. The SHA-256 digest of the last script that compiled is stored and passed
 * on with the colour rules and diagnostics. If the runtime reports no bytecode cache, for example
 * after a reset, the next query loads and compiles the script again.
 */
package com.velvitix.recognition.windows.preprocess

import com.velvitix.recognition.core.preprocess.ActiveRegionColorRuleResolution
import com.velvitix.recognition.core.preprocess.OverlaySplitConfig
import com.velvitix.recognition.core.preprocess.PreprocessFrame
import com.velvitix.recognition.core.preprocess.PreprocessGameContext
import com.velvitix.recognition.core.preprocess.PreprocessLuaDecision
import com.velvitix.recognition.core.preprocess.PreprocessLuaOutputParser
import com.velvitix.recognition.core.preprocess.PreprocessNativeParams
import com.velvitix.recognition.windows.lua.WindowsLuaRuntime
import com.velvitix.recognition.windows.lua.WindowsLuaRuntimeExecutor
import java.security.MessageDigest

class WindowsPreprocessLuaEngine(
    private val scriptSource: WindowsPreprocessLuaScriptSource,
    private val runtime: WindowsLuaRuntime = WindowsLuaRuntimeExecutor(),
) {
    /**
     * Volatile so that the unlocked fast path in ensureLoaded sees a digest written under the lock
     * (double-checked locking).
     */
    @Volatile
    private var sourceDigest: String? = null

    fun ensureLoaded(): Boolean {
        if (sourceDigest != null && runtime.hasBytecodeCache) return true
        synchronized(this) {
            if (sourceDigest != null && runtime.hasBytecodeCache) return true
            // A missing script returns false and leaves any earlier digest as it was.
            val source = scriptSource.loadScript() ?: return false
            val result = runtime.compileAndCache(source)
            if (result.success) {
                // The digest changes only on a successful compile, so a failed compile keeps the
                // previous value.
                sourceDigest = source.sha256()
            }
            return result.success
        }
    }

    /**
     * The load runs before the digest is read, so the pair reflects this attempt.
     */
    fun diagnosticsSnapshot(): Pair<Boolean, String?> = ensureLoaded() to sourceDigest

    fun resolveNativeParams(context: PreprocessGameContext): PreprocessNativeParams {
        if (!ensureLoaded()) return PreprocessLuaOutputParser.parseNativeParams(null, context)
        val result = runtime.executeFunction(
            functionName = "preprocess_native_params",
            input = context.toLuaMap(),
        )
        // A failed run or output that is not a map reaches the parser as null, the same as when
        // nothing is loaded.
        return PreprocessLuaOutputParser.parseNativeParams(result.output as? Map<*, *>, context)
    }

    fun resolveColorRules(context: PreprocessGameContext): ActiveRegionColorRuleResolution {
        // Read after loading, so this is the digest of the latest successful load, or empty if
        // there was none.
        val loaded = ensureLoaded()
        val digest = sourceDigest.orEmpty()
        if (!loaded) {
            return ActiveRegionColorRuleResolution.defaultOnly("lua_unavailable", digest)
        }
        val result = runtime.executeFunction(
            functionName = "active_region_color_rules",
            input = context.toLuaMap(),
        )
        // The runtime's failure reason is passed on as the reason for the default-only result.
        if (!result.success) return ActiveRegionColorRuleResolution.defaultOnly(result.failureReason, digest)
        return PreprocessLuaOutputParser.parseActiveRegionColorRules(result.output, digest)
    }

    fun decide(
        frame: PreprocessFrame,
        context: PreprocessGameContext,
        inferenceBusy: Boolean = false,
    ): PreprocessLuaDecision {
        if (!ensureLoaded()) return droppedDecision()
        // The context entries are copied into an ordered map, and the frame keys added next
        // replace any context key of the same name.
        val input = LinkedHashMap<String, Any?>(context.toLuaMap())
        input["frame_width"] = frame.frameWidth
        input["frame_height"] = frame.frameHeight
        input["frame_index"] = frame.frameIndex
        input["timestamp_ms"] = frame.timestampMs
        input["region_count"] = frame.regions.size
        input["sum_region_area"] = frame.regions.sumOf { it.bbox.area }
        // An empty region list gives 0 rather than null.
        input["max_region_area"] = frame.regions.maxOfOrNull { it.bbox.area } ?: 0
        input["inference_busy"] = inferenceBusy
        input["regions"] = frame.regions.map { region ->
            linkedMapOf<String, Any?>(
                "region_id" to region.regionId,
                "track_id" to region.trackId,
                "x" to region.bbox.left,
                "y" to region.bbox.top,
                "w" to region.bbox.width,
                "h" to region.bbox.height,
                "area" to region.bbox.area,
                "sample_point_count" to region.samplePointCount,
                "support_ratio" to region.supportRatio,
                "stable_frame_count" to region.stableFrameCount,
                "record_state" to region.recordState,
            )
        }

        // Calls execute rather than executeFunction; a failed run or null output produces the
        // dropped decision.
        val result = runtime.execute(input)
        val output = result.output
        return if (!result.success || output == null) droppedDecision() else PreprocessLuaOutputParser.parseDecision(output)
    }

    fun reset(reason: String) {
        runtime.resetRuntime(reason)
    }

    /**
     * Fixed fallback decision, built fresh on each call, used whenever the script is unavailable
     * or fails.
     */
    private fun droppedDecision(): PreprocessLuaDecision {
        return PreprocessLuaDecision(
            15,
            "dropped",
            null,
            400,
            304,
            0.4,
            8,
            2.0,
            OverlaySplitConfig(
                true,
                4.0,
                0.45,
                48,
            ),
        )
    }

    private fun String.sha256(): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(toByteArray(Charsets.UTF_8))
        // Lowercase hex, two characters per byte; masking with 0xff stops negative bytes from
        // sign-extending, so -1 becomes ff.
        return bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
