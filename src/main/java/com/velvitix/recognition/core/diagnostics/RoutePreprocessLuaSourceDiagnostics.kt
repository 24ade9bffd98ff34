/*
 * Immutable record of the preprocess Lua source state: load flag, source label, identity,
 * checksum, expected values, artifact presence and fallback flag.
 */
package com.velvitix.recognition.core.diagnostics

data class RoutePreprocessLuaSourceDiagnostics(
    val loaded: Boolean,
    val source: String,
    val id: String?,
    val version: String?,
    val checksum: String?,
    val expectedId: String?,
    val expectedChecksum: String?,
    val artifactPresent: Boolean,
    val artifactEncryptedPresent: Boolean,
    val fallbackToBundled: Boolean
)
