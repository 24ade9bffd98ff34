/*
 * Holds game-session details, with @SerializedName giving each field a snake_case JSON key.
 */
package com.velvitix.windows.app.network.config

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to an empty string or zero, so a no-argument instance is valid.
 */
data class WindowsModelCenterGameContext(
    @SerializedName("game_name")
    val gameName: String = "",
    @SerializedName("game_mode")
    val gameMode: String = "",
    @SerializedName("player_count")
    val playerCount: Int = 0,
    @SerializedName("deck_count")
    val deckCount: Int = 0,
)
