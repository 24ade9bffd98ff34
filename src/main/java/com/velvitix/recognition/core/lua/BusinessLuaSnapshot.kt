/*
 * Immutable record pairing a script source and optional identity fields with a readiness flag and
 * an optional fallback reason.
 */
package com.velvitix.recognition.core.lua

data class BusinessLuaSnapshot(
    val source: String,
    val scriptId: String?,
    val version: String?,
    val checksum: String?,
    val artifactPath: String?,
    val ready: Boolean,
    val fallbackReason: String?,
)
