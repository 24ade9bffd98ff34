package com.velvitix.windows.app.ui.settings

import java.util.Locale

/**
 * Builds an overlay profile key from the trimmed, lowercased platform and game mode
 * plus the player and deck counts, joined by a unit separator.
 */
object WindowsPokerOverlayProfileKey {
    /**
     * Platform and game mode values that differ only in case or surrounding whitespace give the
     * same key.
     */
    fun create(
        platform: String,
        gameMode: String,
        playerCount: Int,
        deckCount: Int,
    ): String = listOf(
        platform.trim().lowercase(Locale.ROOT),
        gameMode.trim().lowercase(Locale.ROOT),
        playerCount.toString(),
        deckCount.toString(),
    ).joinToString(SEPARATOR)

    private const val SEPARATOR = "\u001F"
}
