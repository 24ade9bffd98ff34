/*
 * Derives a cache directory name from a package's id, its version and a short SHA-256 token. The
 * token hashes the package digest when one is set, and otherwise hashes a seed built from all the
 * descriptor metadata, so descriptors whose metadata differs get different directories.
 */
package com.velvitix.recognition.core.model

import java.security.MessageDigest

object ModelPackageCacheIdentity {
    fun packageDirectoryName(packageInfo: ModelPackageCacheDescriptor): String {
        // Sanitizing runs after joining, so for example id "face det" with version "1.0" gives
        // "face_det_1.0_" followed by the 12-character token.
        return sanitizeDirectoryName("${packageInfo.packageId}_${packageInfo.packageVersion}_${packageBindingToken(packageInfo)}")
    }

    fun packageBindingToken(packageInfo: ModelPackageCacheDescriptor): String {
        // A blank or whitespace-only digest counts as absent and switches to the fallback seed.
        val digest = packageInfo.packageDigest
            .takeIf { it.isNotBlank() }
            ?: buildFallbackPackageSeed(packageInfo)
        return stableToken(digest)
    }

    // Seed derived from the package metadata, used when no package digest is set.
    private fun buildFallbackPackageSeed(packageInfo: ModelPackageCacheDescriptor): String {
        // Sorting by relativePath and by runtimeId keeps the seed the same whatever order the
        // lists arrive in.
        val artifactSeed = packageInfo.artifacts
            .sortedBy { it.relativePath }
            .joinToString("|") { artifact ->
                "${artifact.relativePath}:${artifact.sha256}:${artifact.plainSha256}:${artifact.role}"
            }
        val runtimeSeed = packageInfo.runtimes
            .sortedBy { it.runtimeId }
            .joinToString("|") { runtime ->
                "${runtime.runtimeId}:${runtime.framework}:${runtime.backend}:${runtime.modelPath}:${runtime.cachePath}:${runtime.precision}"
            }
        return listOf(
            packageInfo.packageId,
            packageInfo.packageVersion,
            packageInfo.modelArchitecture,
            packageInfo.modelInputWidth?.toString().orEmpty(),
            packageInfo.modelInputHeight?.toString().orEmpty(),
            packageInfo.modelPreprocess,
            artifactSeed,
            runtimeSeed
        ).joinToString("::")
    }

    private fun sanitizeDirectoryName(value: String): String {
        return value.replace(Regex("""[^a-zA-Z0-9._-]"""), "_")
    }

    /**
     * Each byte becomes two lowercase hex digits, so keeping 12 characters retains the first 6
     * bytes of the hash.
     */
    private fun stableToken(value: String): String {
        return MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte) }
            .take(TOKEN_LENGTH)
    }

    private const val TOKEN_LENGTH = 12
}
