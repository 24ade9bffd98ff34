/*
 * Carries the platform, app version and identity of the current package, plus device, game and
 * runtime context, which Gson writes as snake_case JSON.
 */
package com.velvitix.windows.app.network.config

import com.google.gson.annotations.SerializedName

/**
 * Platform defaults to "windows"; unset current-package fields are sent as empty strings and unset
 * contexts as default instances.
 */
data class WindowsModelCenterResolveRequest(
    val platform: String = "windows",
    @SerializedName("app_version")
    val appVersion: String = "",
    @SerializedName("current_package_id")
    val currentPackageId: String = "",
    @SerializedName("current_package_version")
    val currentPackageVersion: String = "",
    @SerializedName("current_package_digest")
    val currentPackageDigest: String = "",
    val device: WindowsModelCenterDeviceContext = WindowsModelCenterDeviceContext(),
    val game: WindowsModelCenterGameContext = WindowsModelCenterGameContext(),
    val runtime: WindowsModelCenterRuntimeCapabilities = WindowsModelCenterRuntimeCapabilities()
)
