package com.velvitix.recognition.core.lua

/** Preprocess Lua script交给Native selector/materializer的完整快照。 */
data class PreprocessLuaSnapshot(
    val source: String,
    val scriptId: String?,
    val version: String?,
    val checksum: String?,
    val artifactPath: String?,
    val ready: Boolean,
    val fallbackReason: String?
)
