/*
 * Gathers what a runtime load needs: source, model spec, package and runtime contracts, optional
 * artifact, expected hashes and an optional reason marking it invalid.
 */
package com.velvitix.recognition.core.model

data class ModelRuntimeLoadDescriptorContract(
    val source: ModelRuntimeSource,
    val modelSpec: DetectionModelSpec,
    val modelFilePath: String?,
    val packageIdentity: ModelPackageIdentityContract,
    val runtime: ModelRuntimeSpecContract,
    val artifact: ModelArtifactDescriptor?,
    val expectedEncryptedSha256: String = "",
    val expectedPlainSha256: String = "",
    val invalidReason: String? = null,
) {
    /**
     * True exactly when invalidReason is null; no other field, not even the hashes or
     * modelFilePath, is checked.
     */
    val isValid: Boolean
        get() = invalidReason == null
}
