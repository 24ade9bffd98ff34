/*
 * Describes the game a Windows recognition session targets and converts it into the core
 * preprocess context.
 */
package com.velvitix.recognition.windows.preprocess

import com.velvitix.recognition.core.preprocess.PreprocessGameContext

data class WindowsRecognitionGameContext(
    val gameName: String = "windows",
    val gameMode: String = "standard",
    val playerCount: Int = 4,
    val deckCount: Int = 1,
    val strategyId: String = "windows_packed",
    val strategyVersion: String = "bundled",
    val preprocessFps: Int = 15,
) {
    /**
     * preprocessFps is not passed to the core context; only the other six fields are copied.
     */
    fun toCore(): PreprocessGameContext = PreprocessGameContext(
        gameName = gameName,
        gameMode = gameMode,
        playerCount = playerCount,
        deckCount = deckCount,
        strategyId = strategyId,
        strategyVersion = strategyVersion,
    )
}
