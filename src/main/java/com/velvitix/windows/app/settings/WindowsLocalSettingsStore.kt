/*
 * Stores settings as UTF-8 JSON in settings.json under a root directory. The build type and
 * version fields are always forced back to the values this build was packaged with. Loading writes
 * default settings when the file is missing and rewrites the file whenever the stored identity
 * differs. Saving keeps the channel already on disk, not the caller's. A stored channel is kept
 * only if it matches the pattern after trimming and lowercasing; otherwise the packaged channel is
 * used.
 */
package com.velvitix.windows.app.settings

import com.velvitix.windows.app.WindowsJson
import com.google.gson.Gson
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

class WindowsLocalSettingsStore(
    private val root: Path,
    private val gson: Gson = WindowsJson.default,
    buildChannel: String = WindowsBuildEnvironment.channel,
    private val packagedBuildType: String = WindowsBuildEnvironment.buildType,
    private val packagedVersionName: String = WindowsBuildEnvironment.versionName,
    private val packagedVersionCode: Long = WindowsBuildEnvironment.versionCode,
) {
    private val file = root.resolve("settings.json")
    /**
     * Falls back to desktop when the build channel fails the pattern, for example when it is blank
     * or longer than 64 characters.
     */
    private val packagedChannel = normalizeChannel(buildChannel) ?: "desktop"

    fun load(): WindowsLocalSettings {
        if (!Files.exists(file)) {
            val defaults = WindowsLocalSettings(channel = packagedChannel)
            write(defaults)
            return defaults
        }
        val loaded =
            Files.newBufferedReader(file, StandardCharsets.UTF_8).use { reader ->
                gson.fromJson(reader, WindowsLocalSettings::class.java) ?: WindowsLocalSettings()
            }
        val installedChannel = normalizeChannel(loaded.channel) ?: packagedChannel
        val repaired = loaded.withPackagedIdentity(installedChannel)
        // Writes only when a field really changed, using data class equality, so a file that is
        // already correct is not rewritten.
        if (repaired != loaded) {
            write(repaired)
        }
        return repaired
    }

    fun save(settings: WindowsLocalSettings) {
        // The caller's channel is always replaced; load() also repairs the file before its channel
        // is read.
        val installedChannel = if (Files.exists(file)) {
            load().channel
        } else {
            packagedChannel
        }
        write(settings.withPackagedIdentity(installedChannel))
    }

    private fun write(settings: WindowsLocalSettings) {
        Files.createDirectories(root)
        Files.newBufferedWriter(file, StandardCharsets.UTF_8).use { writer ->
            gson.toJson(settings, writer)
        }
    }

    private fun normalizeChannel(value: String): String? {
        val normalized = value.trim().lowercase(Locale.ROOT)
        return normalized.takeIf(CHANNEL_PATTERN::matches)
    }

    private fun WindowsLocalSettings.withPackagedIdentity(channel: String): WindowsLocalSettings =
        copy(
            channel = channel,
            buildType = packagedBuildType,
            versionName = packagedVersionName,
            versionCode = packagedVersionCode,
        )

    private companion object {
        val CHANNEL_PATTERN = Regex("[a-z0-9][a-z0-9_-]{0,63}")
    }
}
