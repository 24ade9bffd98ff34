/*
 * Asks the update endpoint for the latest Windows release matching this install's arch, channel,
 * version and OS build, then sorts the answer into a result. Network failures, an empty or
 * all-zero release, and metadata rejected by validateRelease are handled before version codes are
 * compared, so every UpToDate or Available result carries a release that passed validation.
 */
package com.velvitix.windows.app.update

import com.velvitix.windows.app.network.WindowsApiResponse
import com.velvitix.windows.app.network.WindowsNetworkResultCategory
import com.velvitix.windows.app.network.WindowsNetworkService
import com.google.gson.reflect.TypeToken

class WindowsUpdateChecker(private val network: WindowsNetworkService) {
    suspend fun check(context: WindowsUpdateCheckContext): WindowsUpdateCheckResult {
        val type = object : TypeToken<WindowsApiResponse<WindowsUpdateRelease>>() {}.type
        val result = network.get<WindowsUpdateRelease>(
            "/api/version/latest",
            linkedMapOf(
                "platform" to "windows",
                "arch" to context.arch,
                "channel" to context.channel,
                "current_version_code" to context.currentVersionCode.toString(),
                "os_build" to context.osBuild.toString(),
            ),
            type,
        )
        if (result.category != WindowsNetworkResultCategory.SUCCESS) {
            // The reason is the category's enum name, lowercased, with a network_ prefix.
            return WindowsUpdateCheckResult.Failed("network_${result.category.name.lowercase()}")
        }
        val release = result.body.data ?: return WindowsUpdateCheckResult.NoRelease
        // A release with zero id, zero version code and a blank platform is treated the same as a
        // missing one.
        if (release.id == 0L && release.versionCode == 0L && release.platform.isBlank()) {
            return WindowsUpdateCheckResult.NoRelease
        }
        val invalidReason = validateRelease(release, context)
        if (invalidReason != null) return WindowsUpdateCheckResult.Failed(invalidReason)
        // An equal version code counts as up to date, not as an update.
        if (release.versionCode <= context.currentVersionCode) {
            return WindowsUpdateCheckResult.UpToDate(release)
        }
        // Required if the server forces it or the install is below the minimum; e.g. current 100
        // with minimum 120 gives true even when forceUpdate is false.
        val required = release.forceUpdate ||
            context.currentVersionCode < release.minSupportedVersionCode
        return WindowsUpdateCheckResult.Available(release, required)
    }

    /**
     * Returns the reason code of the first failing check, in this order, or null when all checks
     * pass.
     */
    private fun validateRelease(
        release: WindowsUpdateRelease,
        context: WindowsUpdateCheckContext,
    ): String? = when {
        release.platform != "windows" -> "unexpected_platform"
        release.arch != context.arch -> "unexpected_arch"
        release.versionCode <= 0 || release.packageVersion.isBlank() -> "invalid_version"
        release.minOsBuild > context.osBuild -> "unsupported_os_build"
        release.fileSize <= 0 || release.publisher.isBlank() -> "invalid_artifact_metadata"
        !release.downloadUrl.startsWith("https://", ignoreCase = true) -> "insecure_download_url"
        // Needs exactly 64 lowercase hex characters, so an uppercase digest is rejected.
        !Regex("[0-9a-f]{64}").matches(release.sha256) -> "invalid_sha256"
        !release.artifactFileName.lowercase().endsWith(".msi") -> "unexpected_artifact_type"
        else -> null
    }
}
