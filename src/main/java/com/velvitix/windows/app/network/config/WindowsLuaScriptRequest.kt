/*
 * Request body that pairs the checksum the client already holds with device details and a nested
 * game configuration, serialized by Gson under snake_case keys.
 */
package com.velvitix.windows.app.network.config

import com.google.gson.annotations.SerializedName

data class WindowsLuaScriptRequest(
    @SerializedName("current_checksum") val currentChecksum: String = "",
    @SerializedName("device_model") val deviceModel: String = "",
    @SerializedName("screen_ratio") val screenRatio: String = "",
    @SerializedName("game_config") val gameConfig: WindowsLuaScriptGameConfig = WindowsLuaScriptGameConfig(),
)
