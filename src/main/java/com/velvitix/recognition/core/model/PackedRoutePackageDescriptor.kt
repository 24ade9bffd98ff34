/*
 * Describes a packed route package by id, version, digest, activation mode, kind, task and label
 * space; the artifact and runtime chain lists default to empty.
 */
package com.velvitix.recognition.core.model

data class PackedRoutePackageDescriptor(
    val packageId: String,
    val packageVersion: String,
    val packageDigest: String,
    val activationMode: String,
    val packageKind: String,
    val task: String,
    val labelSpace: String,
    val artifacts: List<PackedArtifactDescriptor> = emptyList(),
    val runtimeChain: List<PackedRuntimeDescriptor> = emptyList(),
)
