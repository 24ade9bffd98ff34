/*
 * Persists WindowsUiSettings as UTF-8 JSON in one file under the given root, using Gson. load
 * falls back to defaults when the file is absent, empty or unparsable. save rewrites the whole
 * file.
 */
package com.velvitix.windows.app.ui.settings

import com.velvitix.windows.app.WindowsJson
import com.google.gson.Gson
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

class WindowsUiSettingsStore(
    root: Path,
    private val gson: Gson = WindowsJson.default,
) {
    private val file: Path = root.resolve("ui-settings.json")

    fun load(): WindowsUiSettings {
        if (!Files.exists(file)) return WindowsUiSettings.default()
        return try {
            Files.newBufferedReader(file, StandardCharsets.UTF_8).use { reader ->
                val settings = gson.fromJson(reader, WindowsUiSettings::class.java) ?: WindowsUiSettings.default()
                if (settings.gamePlatforms == LEGACY_FAKE_PLATFORMS) {
                    settings.copy(gamePlatforms = emptyList(), selectedGamePlatform = "")
                } else {
                    settings
                }
            }
        } catch (e: RuntimeException) {
            WindowsUiSettings.default()
        }
    }

    fun save(settings: WindowsUiSettings) {
        // Creates the root on first save.
        Files.createDirectories(file.parent)
        Files.newBufferedWriter(file, StandardCharsets.UTF_8).use { writer ->
            gson.toJson(settings, writer)
        }
    }

    private companion object {
        // A stored platform list equal to this one is cleared on load.
        val LEGACY_FAKE_PLATFORMS = listOf("微乐", "腾讯", "JJ")
    }
}
