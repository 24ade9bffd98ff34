/*
 * Maps JSON config for two Lua script bindings, preprocess and business, each given by an id, a
 * checksum and an optional artifact.
 */
package com.velvitix.windows.app.network.config

import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so Gson can build it through the no-arg constructor; missing keys
 * stay empty or null.
 */
data class WindowsModelCenterLuaBindings(
    @SerializedName("preprocess_lua_id") val preprocessLuaId: String = "",
    @SerializedName("preprocess_lua_checksum") val preprocessLuaChecksum: String = "",
    @SerializedName("preprocess_lua_artifact") val preprocessLuaArtifact: WindowsModelCenterLuaArtifact? = null,
    @SerializedName("business_lua_id") val businessLuaId: String = "",
    @SerializedName("business_lua_checksum") val businessLuaChecksum: String = "",
    @SerializedName("business_lua_artifact") val businessLuaArtifact: WindowsModelCenterLuaArtifact? = null,
)
