/*
 * Reads the build type from a classpath properties resource and accepts only debug, rc or release
 * after trimming and lowercasing.
 */
package com.velvitix.windows.app.settings

import java.util.Properties

object WindowsRuntimeBuildInfo {
    private const val RESOURCE_NAME = "windows-runtime.properties"
    private const val SAFE_FALLBACK_BUILD_TYPE = "release"

    private val supportedBuildTypes = setOf("debug", "rc", "release")

    fun loadBuildType(classLoader: ClassLoader = WindowsRuntimeBuildInfo::class.java.classLoader): String {
        val properties = Properties()
        return runCatching {
            // A missing resource leaves the properties empty, so the lookup gives null and release
            // is used, just as on read errors.
            classLoader.getResourceAsStream(RESOURCE_NAME)?.use(properties::load)
            properties.getProperty("buildType")?.trim()?.lowercase()
        }.getOrNull()
            ?.takeIf { it in supportedBuildTypes }
            ?: SAFE_FALLBACK_BUILD_TYPE
    }
}
