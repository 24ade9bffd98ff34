/*
 * Describes one cached package artifact by its relative path, its role, and two SHA-256 digests,
 * one of them named plain.
 */
package com.velvitix.recognition.core.model

data class ModelPackageArtifactCacheDescriptor(
    val relativePath: String,
    val sha256: String,
    val plainSha256: String,
    val role: String
)
