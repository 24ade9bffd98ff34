/*
 * Holds the dragon card's fixed label, display text and counts, and decides from game name and
 * mode whether dragon cards apply.
 */
package com.velvitix.recognition.core.inference

object DragonCardPolicy {
    const val RAW_LABEL = "L"
    const val DISPLAY_NAME = "龙"
    const val DEFAULT_COUNT = 6
    const val MAX_COUNT = 6

    /**
     * Name and mode are joined before the checks, so a required substring may span the join.
     */
    fun isEnabled(gameName: String, gameMode: String): Boolean =
        (gameName + gameMode).let { gameInfo ->
            gameInfo.contains("微乐") &&
                gameInfo.contains("够级") &&
                gameInfo.contains("龙")
        }

    const val ACTIVE_COLOR_RULE_EXPERIMENT = false
}
