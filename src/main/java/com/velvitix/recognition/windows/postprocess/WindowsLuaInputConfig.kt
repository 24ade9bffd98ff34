package com.velvitix.recognition.windows.postprocess

/**
 * Windows 路线传给 Lua 的运行配置。
 */
data class WindowsLuaInputConfig(
    val gameName: String = "windows",
    val gameMode: String = "standard",
    val playerCount: Int = 4,
    val deckCount: Int = 1,
    val playMode: String = "",
    val subMode: String = "",
    val customModeName: String = "",
    val cardConfig: String = "",
    val showPlayedCardRecord: Boolean = true,
    val quickBlackScreenBypass: Boolean = true,
    val expectedHandCount: Int? = null
)
