/*
 * Fixed settings for the E card, plus a check for when it is enabled.
 */
package com.velvitix.recognition.core.inference

object EagleCardPolicy {
    const val RAW_LABEL = "E"
    const val DISPLAY_NAME = "\u9e70"
    const val DEFAULT_COUNT = 6
    const val MAX_COUNT = 6

    const val ACTIVE_COLOR_RULE_EXPERIMENT = false

    fun isEnabled(gameName: String, gameMode: String): Boolean {
        val context = "$gameName$gameMode"
        // Joining name and mode lets each required substring sit in either one.
        return "\u591a\u4e50" in context && "\u591f\u7ea7" in context && DISPLAY_NAME in context
    }
}
