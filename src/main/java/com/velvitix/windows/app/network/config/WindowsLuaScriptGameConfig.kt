/*
 * Describes one game setup, with text fields defaulting to empty strings and counts defaulting to
 * zero.
 */
package com.velvitix.windows.app.network.config

import com.google.gson.annotations.SerializedName

/**
 * Gson maps each property to the snake_case key given in its SerializedName annotation.
 */
data class WindowsLuaScriptGameConfig(
    @SerializedName("game_name") val gameName: String = "",
    @SerializedName("game_mode") val gameMode: String = "",
    @SerializedName("play_mode") val playMode: String = "",
    @SerializedName("sub_mode") val subMode: String = "",
    @SerializedName("player_count") val playerCount: Int = 0,
    @SerializedName("deck_count") val deckCount: Int = 0,
    @SerializedName("custom_mode_name") val customModeName: String = "",
)
