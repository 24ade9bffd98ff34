/*
 * Holds a model package's metadata, artifact list and runtime list, from which
 * ModelPackageCacheIdentity derives a cache directory name.
 */
package com.velvitix.recognition.core.model

data class ModelPackageCacheDescriptor(
    val packageId: String,
    val packageVersion: String,
    val packageDigest: String,
    val modelArchitecture: String,
    val modelInputWidth: Int?,
    val modelInputHeight: Int?,
    val modelPreprocess: String,
    val artifacts: List<ModelPackageArtifactCacheDescriptor> = emptyList(),
    val runtimes: List<ModelPackageRuntimeCacheDescriptor> = emptyList()
)
