/*
 * Compares the expected route business Lua script (id, checksum, version) with the active one, and
 * records whether the plain and encrypted artifacts are present, the qualification status and
 * message, and whether a script is cached.
 */
package com.velvitix.recognition.core.diagnostics

data class RouteBusinessLuaDiagnostics(
    val expectedId: String?,
    val expectedChecksum: String?,
    val expectedVersion: String? = null,
    val artifactPresent: Boolean = false,
    val artifactEncryptedPresent: Boolean = false,
    val qualificationStatus: String? = null,
    val qualificationMessage: String? = null,
    val activeVersion: String?,
    val activeChecksum: String?,
    val hasCachedScript: Boolean,
)
