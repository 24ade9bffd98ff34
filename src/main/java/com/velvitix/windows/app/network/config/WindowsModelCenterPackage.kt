/*
 * Holds a model package that Gson reads from snake_case JSON: identity, version, digest, an
 * optional model spec, artifacts and a runtime chain.
 */
package com.velvitix.windows.app.network.config

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so fields missing from the JSON stay empty, or null for the model
 * spec.
 */
data class WindowsModelCenterPackage(
    @SerializedName("package_id")
    val packageId: String = "",
    @SerializedName("package_version")
    val packageVersion: String = "",
    @SerializedName("package_digest")
    val packageDigest: String = "",
    @SerializedName("model_spec")
    val modelSpec: WindowsModelCenterModelSpec? = null,
    val artifacts: List<WindowsModelCenterArtifact> = emptyList(),
    @SerializedName("runtime_chain")
    val runtimeChain: List<WindowsModelCenterRuntimeSpec> = emptyList()
)
