/*
 * Every value is read once, when the object is first initialized, from the properties loaded
 * below. Only baseUrl also consults a JVM system property. WindowsAppDirectories reads
 * storageDirectory from here, and WindowsEnvironmentPolicy reads environment.
 */
package com.velvitix.windows.app.settings

import java.util.Properties
import kotlin.text.Charsets

/**
 * Build settings read from the bundled `windows-build.properties` resource, with defaults used
 * when the resource or a key is missing.
 */
object WindowsBuildEnvironment {
    /**
     * A missing resource makes getResourceAsStream return null, so load is skipped and the
     * Properties stays empty. use closes the reader once loading ends.
     */
    private val properties = Properties().apply {
        WindowsBuildEnvironment::class.java.getResourceAsStream("/windows-build.properties")
            ?.use { load(it.reader(Charsets.UTF_8)) }
    }

    /**
     * toBoolean is true only for "true" in any letter case, so any other text gives false.
     */
    val attributionEnabled: Boolean =
        properties.getProperty("attributionEnabled", "false").toBoolean()

    val environment: String =
        properties.getProperty("environment", "prod")

    internal const val BASE_URL_PROPERTY = "pokercopilot.windows.baseUrl"

    /**
     * The JVM property pokercopilot.windows.baseUrl, when set, wins over the packaged value.
     */
    val baseUrl: String =
        System.getProperty(BASE_URL_PROPERTY) ?: properties.getProperty("baseUrl", "https://api.backend.example")

    val displayName: String =
        properties.getProperty("displayName", "AI扑克记牌器")

    val storageDirectory: String =
        properties.getProperty("storageDirectory", "windows")

    val credentialService: String =
        properties.getProperty("credentialService", "PokerCopilotWindows")

    val buildType: String =
        properties.getProperty("buildType", "release")

    val versionName: String =
        properties.getProperty("versionName", "0.1.0")

    /**
     * A non-numeric value makes toLong throw, which fails initialization of the whole object.
     */
    val versionCode: Long =
        properties.getProperty("versionCode", "1").toLong()

    val upgradeCode: String =
        properties.getProperty("upgradeCode", "7FF8386B-4141-31DB-80C0-E6415DF72256")

    /** Semicolon-separated list; blank entries are dropped. */
    val legacyUpgradeCodes: List<String> =
        properties.getProperty("legacyUpgradeCodes", "")
            .split(';')
            .map(String::trim)
            .filter(String::isNotEmpty)

    val installDirectoryName: String =
        properties.getProperty("installDirectoryName", "PokerCopilotWindows")

    /**
     * The value is trimmed and lowercased before the check. It must then be 1 to 64 characters,
     * start with a letter or digit, and contain only letters, digits, _ or -. For example, " Beta
     * " becomes "beta", while "-beta" falls back to "desktop".
     */
    val channel: String = properties
        .getProperty("channel", "desktop")
        .trim()
        .lowercase()
        .let { value ->
            if (Regex("[a-z0-9][a-z0-9_-]{0,63}").matches(value)) value else "desktop"
        }

}
