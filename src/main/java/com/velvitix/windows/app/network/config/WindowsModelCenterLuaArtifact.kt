/*
 * Holds a Lua artifact's id, version, checksum and encrypted string, each defaulting to empty.
 */
package com.velvitix.windows.app.network.config

data class WindowsModelCenterLuaArtifact(
    val id: String = "",
    val version: String = "",
    val checksum: String = "",
    val encrypted: String = "",
)
