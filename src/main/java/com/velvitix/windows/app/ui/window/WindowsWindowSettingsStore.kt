package com.velvitix.windows.app.ui.window

import com.google.gson.Gson
import com.velvitix.windows.app.WindowsJson
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

/**
 * Keeps the main window's last bounds in window-settings.json under the data root.
 */
class WindowsWindowSettingsStore(
    root: Path,
    private val gson: Gson = WindowsJson.default,
) {
    private val file: Path = root.resolve("window-settings.json")

    /** Returns null when nothing was saved yet or the file cannot be read. */
    fun load(): WindowsWindowBounds? {
        if (!Files.exists(file)) return null
        return try {
            Files.newBufferedReader(file, StandardCharsets.UTF_8).use { reader ->
                gson.fromJson(reader, WindowsWindowBounds::class.java)
            }
        } catch (e: Exception) {
            null
        }
    }

    fun save(bounds: WindowsWindowBounds) {
        Files.createDirectories(file.parent)
        Files.newBufferedWriter(file, StandardCharsets.UTF_8).use { writer ->
            gson.toJson(bounds, writer)
        }
    }
}
