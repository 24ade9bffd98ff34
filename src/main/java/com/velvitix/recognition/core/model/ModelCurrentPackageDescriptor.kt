/*
 * Identifies the current model package by id, version and digest, each defaulting to empty.
 */
package com.velvitix.recognition.core.model

data class ModelCurrentPackageDescriptor(
    val packageId: String = "",
    val packageVersion: String = "",
    val packageDigest: String = ""
)
