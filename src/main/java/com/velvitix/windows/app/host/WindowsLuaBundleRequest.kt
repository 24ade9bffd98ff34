/*
 * Asks for a bundle by game name, mode, player count and deck count, all non-null, unlike the
 * nullable fields of the game selection.
 */
package com.velvitix.windows.app.host

data class WindowsLuaBundleRequest(
    val gameName: String,
    val gameMode: String,
    val playerCount: Int,
    val deckCount: Int
)
