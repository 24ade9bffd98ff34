package com.velvitix.recognition.core.model

/**
 * 制品描述。
 */
data class ModelArtifactDescriptor(
    val artifactId: String,
    val variantId: String,
    val role: String,
    val framework: String,
    val format: String,
    val quantization: String,
    val relativePath: String,
    val sha256: String,
    val plainSha256: String,
    val encryptionScheme: String,
    val sizeBytes: Long,
    val contentType: String,
)
