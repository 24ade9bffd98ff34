/*
 * Holds ids, declared checksums and optional artifacts for a strategy's preprocess and business
 * Lua scripts.
 */
package com.velvitix.recognition.core.model

data class PackedStrategyLuaContract(
    val preprocessLuaId: String,
    val preprocessLuaChecksum: String,
    val preprocessLuaArtifact: PackedLuaArtifactContract?,
    val businessLuaId: String,
    val businessLuaChecksum: String,
    val businessLuaArtifact: PackedLuaArtifactContract?,
) {
    /**
     * Uses the artifact's checksum unless the artifact is null or its checksum is null or blank,
     * then falls back to the declared checksum; the business checksum below resolves the same way.
     */
    val effectivePreprocessLuaChecksum: String
        get() = preprocessLuaArtifact?.checksum?.takeIf { checksum -> checksum.isNotBlank() }
            ?: preprocessLuaChecksum

    val effectiveBusinessLuaChecksum: String
        get() = businessLuaArtifact?.checksum?.takeIf { checksum -> checksum.isNotBlank() }
            ?: businessLuaChecksum
}
