/*
 * Holds an artifact's identifier, version, checksum and encrypted content as read-only values.
 */
package com.velvitix.recognition.core.lua

data class BusinessLuaArtifactDescriptor(
    val id: String,
    val version: String,
    val checksum: String,
    val encrypted: String
)
