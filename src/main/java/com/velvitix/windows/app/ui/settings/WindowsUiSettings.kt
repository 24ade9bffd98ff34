/*
 * Holds every interface choice as one immutable value, with a default for each field so that any
 * field missing from stored data can still be filled in.
 */
package com.velvitix.windows.app.ui.settings

data class WindowsUiSettings(
    val gamePlatforms: List<String> = emptyList(),
    val selectedGamePlatform: String = "",
    val selectedPlayMode: String = "斗地主",
    val selectedSubMode: String = "默认",
    val customModes: List<String> = emptyList(),
    val selectedCustomMode: String = "",
    val selectedPlayerCount: Int = 3,
    val selectedDeckCount: Int = 1,
    val cardCountOverrides: Map<String, Map<String, Int>> = emptyMap(),
    val pokerOverlayProfiles: Map<String, WindowsPokerOverlayPreferences> = emptyMap(),
    val selectedCaptureWindowId: String? = null,
) {
    companion object {
        /**
         * Yields all the constructor defaults, for example three players, one deck and no selected
         * capture window.
         */
        fun default(): WindowsUiSettings = WindowsUiSettings()
    }
}
