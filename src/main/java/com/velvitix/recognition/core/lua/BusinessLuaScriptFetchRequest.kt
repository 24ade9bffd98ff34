/*
 * Bundles the caller's current checksum, device details and game setup into one fetch request.
 */
package com.velvitix.recognition.core.lua

data class BusinessLuaScriptFetchRequest(
    val currentChecksum: String,
    val deviceModel: String,
    val screenRatio: String,
    val gameConfig: BusinessLuaGameConfigDescriptor
)
