/*
 * Download URL with two SHA-256 digests; only sha256 uses its property name as its JSON key.
 */
package com.velvitix.windows.app.network.config

import com.google.gson.annotations.SerializedName

data class WindowsModelCenterArtifact(
    @SerializedName("download_url") val downloadUrl: String = "",
    val sha256: String = "",
    @SerializedName("plain_sha256") val plainSha256: String = "",
)
