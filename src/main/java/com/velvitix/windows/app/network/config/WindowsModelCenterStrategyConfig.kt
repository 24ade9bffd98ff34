/*
 * Gson-mapped strategy config: JSON keys strategy_id, strategy_version and model_routes map to
 * camelCase properties, while lua keeps its own name.
 */
package com.velvitix.windows.app.network.config

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a no-argument constructor exists and keys missing from JSON
 * keep these defaults.
 */
data class WindowsModelCenterStrategyConfig(
    @SerializedName("strategy_id") val strategyId: String = "",
    @SerializedName("strategy_version") val strategyVersion: String = "",
    val lua: WindowsModelCenterLuaBindings = WindowsModelCenterLuaBindings(),
    @SerializedName("model_routes") val modelRoutes: WindowsModelCenterModelRoutes = WindowsModelCenterModelRoutes(),
)
