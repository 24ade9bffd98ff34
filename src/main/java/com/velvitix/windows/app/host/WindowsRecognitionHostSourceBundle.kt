/*
 * Groups the three recognition host sources (model config, Lua scripts and encrypted area config)
 * into one value that is passed around together. disabled() builds a bundle whose sources return
 * constant results. The model config resolves to a failure result with a reason diagnostic. Both
 * Lua snapshots are marked unavailable, each with its own fallback reason. The area config fetch
 * returns null.
 */
package com.velvitix.windows.app.host

import com.velvitix.recognition.core.host.EncryptedRecognitionConfigBlob
import com.velvitix.recognition.core.host.EncryptedRecognitionConfigKind
import com.velvitix.recognition.core.host.EncryptedRecognitionConfigSource
import com.velvitix.recognition.core.host.LuaScriptSource
import com.velvitix.recognition.core.host.ModelConfigSource
import com.velvitix.recognition.core.lua.BusinessLuaSnapshot
import com.velvitix.recognition.core.lua.PreprocessLuaSnapshot
import com.velvitix.recognition.core.model.ModelConfigResolveRequest
import com.velvitix.recognition.core.model.ModelConfigResolveResult

data class WindowsRecognitionHostSourceBundle(
    val modelConfigSource: ModelConfigSource,
    val luaScriptSource: LuaScriptSource,
    val areaConfigSource: EncryptedRecognitionConfigSource,
) {
    companion object {
        /**
         * Each call creates new stateless anonymous objects, so bundles from separate calls behave
         * identically.
         */
        fun disabled(): WindowsRecognitionHostSourceBundle = WindowsRecognitionHostSourceBundle(
            modelConfigSource = object : ModelConfigSource {
                override suspend fun resolve(request: ModelConfigResolveRequest): ModelConfigResolveResult {
                    // resolvedAtMs is fixed at 0 instead of a clock reading, so the result carries
                    // no timestamp of when it was requested.
                    return ModelConfigResolveResult(
                        source = "windows_phase1_disabled",
                        resolvedAtMs = 0L,
                        null,
                        null,
                        null,
                        diagnostics = mapOf("reason" to "windows_phase1_model_config_disabled"),
                    )
                }
            },
            luaScriptSource = object : LuaScriptSource {
                override suspend fun businessLuaSnapshot(): BusinessLuaSnapshot {
                    // The business and preprocess snapshots differ only in their fallback reason,
                    // which lets callers tell which script was disabled.
                    return BusinessLuaSnapshot(
                        source = "windows_phase1_empty",
                        null,
                        null,
                        null,
                        null,
                        false,
                        fallbackReason = "windows_phase1_business_lua_disabled",
                    )
                }

                override suspend fun preprocessLuaSnapshot(): PreprocessLuaSnapshot {
                    return PreprocessLuaSnapshot(
                        source = "windows_phase1_empty",
                        null,
                        null,
                        null,
                        null,
                        false,
                        fallbackReason = "windows_phase1_preprocess_lua_disabled",
                    )
                }
            },
            areaConfigSource = object : EncryptedRecognitionConfigSource {
                // Returns null for every kind, so no encrypted blob is ever supplied.
                override suspend fun fetchEncryptedConfig(kind: EncryptedRecognitionConfigKind): EncryptedRecognitionConfigBlob? {
                    return null
                }
            },
        )
    }
}
