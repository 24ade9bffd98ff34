/*
 * Holds a game choice in which the name, mode, player count and deck count may each be null, so a
 * selection can be partial.
 */
package com.velvitix.windows.app.host

data class WindowsGameSelection(
    val gameName: String?,
    val gameMode: String?,
    val playerCount: Int?,
    val deckCount: Int?
)
