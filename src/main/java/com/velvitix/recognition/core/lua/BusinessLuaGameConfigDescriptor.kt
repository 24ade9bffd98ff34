/*
 * Describes a game setup; every field defaults to empty text or zero, so callers may omit any of
 * them.
 */
package com.velvitix.recognition.core.lua

data class BusinessLuaGameConfigDescriptor(
    val gameName: String = "",
    val gameMode: String = "",
    val playMode: String = "",
    val subMode: String = "",
    val playerCount: Int = 0,
    val deckCount: Int = 0,
    val customModeName: String = ""
)
