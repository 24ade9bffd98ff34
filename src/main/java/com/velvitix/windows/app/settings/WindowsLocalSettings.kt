/*
 * Holds one install's settings, with defaults taken from the build environment. Any environment
 * other than test collapses to production, and the last three fields are bare folder names.
 */
package com.velvitix.windows.app.settings

data class WindowsLocalSettings(
    val baseUrl: String = WindowsBuildEnvironment.baseUrl,
    val environment: String = if (WindowsBuildEnvironment.environment == "test") "test" else "production",
    val productId: String = "windowsApp",
    val channel: String = WindowsBuildEnvironment.channel,
    val buildType: String = WindowsBuildEnvironment.buildType,
    val versionName: String = WindowsBuildEnvironment.versionName,
    val versionCode: Long = WindowsBuildEnvironment.versionCode,
    val diagnosticsDir: String = "diagnostics",
    val modelDir: String = "model",
    val luaDir: String = "lua",
)
