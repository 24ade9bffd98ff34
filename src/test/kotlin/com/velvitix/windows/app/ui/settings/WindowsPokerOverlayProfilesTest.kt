/*
 * Saves overlay preferences through WindowsUiSettingsStore and reloads them to show that they are
 * keyed per profile and cleaned on the round trip.
 */
package com.velvitix.windows.app.ui.settings

import com.velvitix.windows.app.ui.state.WindowsAiRecordUiState
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals

class WindowsPokerOverlayProfilesTest {
    @Test
    fun `overlay preferences are saved per profile key and come back sanitised`() {
        val store = WindowsUiSettingsStore(createTempDirectory("ui-settings"))
        val state = WindowsAiRecordUiState.default().addPlatform("微乐棋牌")
        // Both values in this object are out of range. The width of 9000 comes back as 4000, and
        // the unknown card id "bogus" is dropped.
        val edited = WindowsPokerOverlayPreferences(
            widthDp = 9_000,
            heightDp = 200,
            lightTheme = true,
            hiddenCardIds = setOf("3", "bogus"),
            captureTopOffsetPx = 40,
        )
        store.save(state.updatePokerOverlayPreferences(edited).toSettings())

        val loaded = WindowsAiRecordUiState.fromSettings(store.load())
        assertEquals(
            WindowsPokerOverlayPreferences(widthDp = 4_000, heightDp = 200, lightTheme = true, hiddenCardIds = setOf("3"), captureTopOffsetPx = 40),
            loaded.pokerOverlayPreferences,
        )
        // Another player count is another profile, which has nothing saved yet.
        assertEquals(WindowsPokerOverlayPreferences(), loaded.selectPlayerCount(4).pokerOverlayPreferences)
        // A key created from a padded platform name equals the key actually stored. This shows
        // that create trims the name. The reload holds exactly one profile, built from the
        // platform, the default mode, 3 players and one deck.
        assertEquals(
            WindowsPokerOverlayProfileKey.create(" 微乐棋牌 ", "斗地主默认", 3, 1),
            loaded.pokerOverlayProfiles.keys.single(),
        )
    }
}
