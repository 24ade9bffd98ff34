/*
 * Enables the unified joker rule only when the uppercased game name plus mode contains a fixed
 * marker and either 510K token.
 */
package com.velvitix.recognition.core.inference

import java.util.Locale

internal object UnifiedJokerPolicy {
    fun isEnabled(gameName: String, gameMode: String): Boolean {
        val fullName = "${gameName}${gameMode}".uppercase(Locale.ROOT)
        return fullName.contains("微乐") && (fullName.contains("510K") || fullName.contains("五十K"))
    }
}
