/*
 * Describes one candidate model package for loading: identity, selection details, specs, resolved
 * file paths and expected digests.
 */
package com.velvitix.recognition.core.model

/**
 * Both readiness flags default to whether their path is non-null, so passing only a path yields
 * true.
 */
data class ModelRuntimeCandidateDescriptor(
    val packageId: String,
    val packageVersion: String,
    val packageDigest: String,
    val activationMode: String,
    val selectionId: String,
    val selectionReason: String,
    val modelSpec: DetectionModelSpec,
    val runtime: ModelRuntimeSpecContract,
    val modelFilePath: String?,
    val paramFilePath: String?,
    val cacheFilePath: String?,
    val source: ModelRuntimeSource,
    val modelFileReady: Boolean = modelFilePath != null,
    val paramFileReady: Boolean = paramFilePath != null,
    val expectedSha256: String = "",
    val expectedEncryptedSha256: String = "",
    val expectedPlainSha256: String = "",
    val loadDescriptor: ModelRuntimeLoadDescriptorContract? = null,
)
