/*
 * Null-safe views of PreprocessLuaBindingsDescriptor: a null receiver yields null, false or the
 * bundled cache key, and a non-null one defers to the class's same-named members.
 */
package com.velvitix.recognition.core.lua

val PreprocessLuaBindingsDescriptor?.expectedPreprocessLuaId: String?
    get() = this?.expectedPreprocessLuaId

val PreprocessLuaBindingsDescriptor?.expectedPreprocessLuaChecksum: String?
    get() = this?.expectedPreprocessLuaChecksum

val PreprocessLuaBindingsDescriptor?.preprocessLuaArtifactPresent: Boolean
    get() = this?.preprocessLuaArtifactPresent ?: false

val PreprocessLuaBindingsDescriptor?.preprocessLuaArtifactSourcePresent: Boolean
    get() = this?.preprocessLuaArtifactSourcePresent ?: false

fun PreprocessLuaBindingsDescriptor?.strategyCacheKey(): String {
    // After the safe call the receiver is non-null, so the member function wins over this
    // extension and no recursion occurs.
    return this?.strategyCacheKey() ?: PreprocessLuaBindingsDescriptor.BUNDLED_CACHE_KEY
}
