/*
 * Package id, version and digest; each may be null.
 */
package com.velvitix.recognition.core.model

data class EnginePackageIdentity(
    val packageId: String?,
    val packageVersion: String?,
    val packageDigest: String?
)
