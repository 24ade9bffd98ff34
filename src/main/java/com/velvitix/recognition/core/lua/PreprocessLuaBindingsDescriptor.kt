/*
 * Binds a preprocess Lua script and derives its expected id, expected checksum and a strategy
 * cache key from that identity. Non-blank artifact fields take priority over the flat id and
 * checksum, and blank strings count as absent.
 */
package com.velvitix.recognition.core.lua

data class PreprocessLuaBindingsDescriptor(
    val preprocessLuaId: String = "",
    val preprocessLuaChecksum: String = "",
    val preprocessLuaArtifact: PreprocessLuaArtifactDescriptor? = null,
) {
    val expectedPreprocessLuaId: String?
        get() = preprocessLuaArtifact?.id?.takeIf(String::isNotBlank) ?: preprocessLuaId.takeIf(String::isNotBlank)

    val expectedPreprocessLuaChecksum: String?
        get() = preprocessLuaArtifact?.checksum?.takeIf(String::isNotBlank) ?: preprocessLuaChecksum.takeIf(String::isNotBlank)

    /**
     * True for any artifact object, even one with blank fields, or for a non-blank flat id; a flat
     * checksum alone does not count.
     */
    val preprocessLuaArtifactPresent: Boolean
        get() = preprocessLuaArtifact != null || preprocessLuaId.isNotBlank()

    val preprocessLuaArtifactSourcePresent: Boolean
        get() = preprocessLuaArtifact?.sourceKey?.isNotBlank() == true

    fun strategyCacheKey(): String {
        val id = expectedPreprocessLuaId
        val checksum = expectedPreprocessLuaChecksum
        // Artifact id "a", checksum "c" and source key "k" give "strategy:a:c"; a blank source key
        // gives "bundled".
        return if (
            !id.isNullOrBlank() &&
            !checksum.isNullOrBlank() &&
            preprocessLuaArtifactSourcePresent
        ) {
            "strategy:$id:$checksum"
        } else {
            BUNDLED_CACHE_KEY
        }
    }

    companion object {
        const val BUNDLED_CACHE_KEY = "bundled"
    }
}
