/*
 * Asks the config repository for the business Lua version and checksum, sending the locally held
 * checksum along with a fixed "windows" platform, an empty focus bundle and a default game config.
 * A null response is treated as a network failure and yields an unavailable snapshot. Any other
 * response yields an available snapshot built from the response's version and checksum. In both
 * branches the script body stays null. Preprocess snapshots come only from the injected provider,
 * which by default reports the artifact as missing.
 */
package com.velvitix.windows.app.host

import com.velvitix.recognition.core.host.LuaScriptSource
import com.velvitix.recognition.core.lua.BusinessLuaSnapshot
import com.velvitix.recognition.core.lua.PreprocessLuaSnapshot
import com.velvitix.windows.app.network.config.WindowsConfigRepository
import com.velvitix.windows.app.network.config.WindowsLuaScriptGameConfig
import com.velvitix.windows.app.network.config.WindowsLuaScriptRequest

class WindowsNetworkLuaScriptSource(
    private val repository: WindowsConfigRepository,
    private val currentBusinessChecksum: () -> String = { "" },
    private val preprocessSnapshotProvider: () -> PreprocessLuaSnapshot = { missingPreprocessSnapshot() },
) : LuaScriptSource {
    override suspend fun businessLuaSnapshot(): BusinessLuaSnapshot {
        // currentBusinessChecksum is read here and read again in the failure branch, so a provider
        // that changes between calls can report two different values.
        val response = repository.businessLua(
            WindowsLuaScriptRequest(
                checksum = currentBusinessChecksum(),
                platform = "windows",
                focusBundle = "",
                gameConfig = WindowsLuaScriptGameConfig(),
            ),
        )
        return if (response == null) {
            // Network failure: report the locally known checksum, if any
            BusinessLuaSnapshot(
                sourceNamespace = "windows_network_lua",
                businessLuaSource = null,
                sourceVersion = null,
                checksum = currentBusinessChecksum().ifBlank { null },
                null,
                available = false,
                error = "windows_business_lua_network_failed",
            )
        } else {
            // On success the version and checksum come from the server response rather than the
            // local provider, so callers receive metadata only.
            BusinessLuaSnapshot(
                sourceNamespace = "windows_network_lua",
                businessLuaSource = null,
                sourceVersion = response.version,
                checksum = response.checksum,
                null,
                available = true,
                error = null,
            )
        }
    }
    // The provider is called on each request with no caching, so each call can return a fresh
    // snapshot.
    override suspend fun preprocessLuaSnapshot(): PreprocessLuaSnapshot = preprocessSnapshotProvider()
    companion object {
        // Default when no preprocess provider is injected: the snapshot is unavailable, carries a
        // fixed error code, and the other values are null.
        fun missingPreprocessSnapshot(): PreprocessLuaSnapshot = PreprocessLuaSnapshot(sourceNamespace = "windows_model_center_lua", null, null, null, null, false, error = "windows_preprocess_lua_artifact_missing")
    }
}
