/*
 * Identity fields of a model package, including its digest and signature.
 */
package com.velvitix.recognition.core.model

data class ModelPackageIdentityContract(
    val packageId: String,
    val packageVersion: String,
    val packageDigest: String,
    val packageSignature: String
)
