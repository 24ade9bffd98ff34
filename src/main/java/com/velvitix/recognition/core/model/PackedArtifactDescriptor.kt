/*
 * Immutable value record for one packed artifact, including its relative path and two SHA-256
 * digest strings; equality compares every field.
 */
package com.velvitix.recognition.core.model

data class PackedArtifactDescriptor(
    val artifactId: String,
    val variantId: String,
    val role: String,
    val framework: String,
    val format: String,
    val quantization: String,
    val relativePath: String,
    val sha256: String,
    val plainSha256: String,
)
