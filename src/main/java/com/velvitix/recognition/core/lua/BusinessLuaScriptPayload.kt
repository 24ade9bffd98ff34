/*
 * Holds a fetched script's version, encrypted body and checksum as read-only values.
 */
package com.velvitix.recognition.core.lua

data class BusinessLuaScriptPayload(
    val version: String,
    val encrypted: String,
    val checksum: String
)
