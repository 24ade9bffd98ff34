/*
 * Describes one Windows update release as read from JSON by Gson, whose @SerializedName
 * annotations map snake_case keys to the properties; fields without one are matched by their own
 * names.
 */
package com.velvitix.windows.app.update

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor and keys missing from
 * the JSON keep values like 0, empty strings or an empty map.
 */
data class WindowsUpdateRelease(
    val id: Long = 0,
    val platform: String = "",
    val arch: String = "",
    val version: String = "",
    @SerializedName("version_code")
    val versionCode: Long = 0,
    @SerializedName("package_version")
    val packageVersion: String = "",
    @SerializedName("channel_package_name")
    val channel: String? = null,
    @SerializedName("artifact_file_name")
    val artifactFileName: String = "",
    @SerializedName("download_url")
    val downloadUrl: String = "",
    @SerializedName("file_size")
    val fileSize: Long = 0,
    val sha256: String = "",
    val publisher: String = "",
    @SerializedName("force_update")
    val forceUpdate: Boolean = false,
    @SerializedName("min_supported_version_code")
    val minSupportedVersionCode: Long = 0,
    @SerializedName("min_os_build")
    val minOsBuild: Long = 0,
    @SerializedName("release_notes")
    val releaseNotes: Map<String, Any?> = emptyMap(),
    @SerializedName("published_at")
    val publishedAt: String = ""
)
