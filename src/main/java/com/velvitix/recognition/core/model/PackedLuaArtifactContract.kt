/*
 * Holds an artifact's id, version and checksum, plus an optional encrypted value.
 */
package com.velvitix.recognition.core.model

data class PackedLuaArtifactContract(
    val id: String,
    val version: String,
    val checksum: String,
    val encrypted: String = "",
)
