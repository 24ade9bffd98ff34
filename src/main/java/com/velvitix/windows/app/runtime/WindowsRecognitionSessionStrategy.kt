/*
 * Bundles what a recognition session is pinned to: models by route, business and preprocess Lua,
 * an area provider, area versions and a digest of them. The source methods expose the stored
 * scripts as script sources.
 */
package com.velvitix.windows.app.runtime

import com.velvitix.recognition.core.inference.ModelRouteKey
import com.velvitix.recognition.windows.detection.DetectorModelDescriptor
import com.velvitix.recognition.windows.lua.WindowsBusinessLuaScriptSnapshot
import com.velvitix.recognition.windows.lua.WindowsBusinessLuaScriptSource
import com.velvitix.recognition.windows.preprocess.WindowsPreprocessLuaScriptSource
import com.velvitix.recognition.windows.preprocess.WindowsRecognitionAreaProvider

data class WindowsRecognitionSessionStrategy(
    val models: Map<ModelRouteKey, DetectorModelDescriptor>,
    val businessLua: WindowsBusinessLuaScriptSnapshot,
    val preprocessLua: String,
    val areaProvider: WindowsRecognitionAreaProvider,
    val areaVersions: Map<String, String>,
    val digest: String
) {
    /**
     * The returned source yields this stored snapshot on every load, so callers never see a
     * reloaded script.
     */
    fun businessLuaSource(): WindowsBusinessLuaScriptSource =
        WindowsBusinessLuaScriptSource { businessLua }

    fun preprocessLuaSource(): WindowsPreprocessLuaScriptSource =
        WindowsPreprocessLuaScriptSource { preprocessLua }
}
