/*
 * Immutable identity of one preprocess Lua artifact: id, version, checksum and source key.
 */
package com.velvitix.recognition.core.lua

data class PreprocessLuaArtifactDescriptor(
    val id: String,
    val version: String,
    val checksum: String,
    val sourceKey: String,
)
