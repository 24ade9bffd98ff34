/*
 * Holds card-suit recognition settings: toggles for game-specific cards, size factors, and match
 * thresholds, tagged with a label naming where they came from. The constructor defaults describe
 * the client default, and compatibilityDefaults builds a fallback from the game context.
 */
package com.velvitix.recognition.core.preprocess

import com.velvitix.recognition.core.inference.DragonCardPolicy
import com.velvitix.recognition.core.inference.EagleCardPolicy
import com.velvitix.recognition.core.inference.UnifiedJokerPolicy

data class CardSuitRecognitionConfig(
    val source: String = SOURCE_CLIENT_DEFAULT,
    val enabled: Boolean = true,
    /** true：掼蛋右侧扫描 */
    val dealerHandScanRight: Boolean = false,
    val wildJokerEnabled: Boolean = false,
    val eagleCardEnabled: Boolean = false,
    val dragonCardEnabled: Boolean = false,
    val belowWidthFactor: Float = 1.2f,
    val belowHeightFactor: Float = 1.2f,
    val rightWidthFactor: Float = 0.88f,
    val rightHeightFactor: Float = 1.2f,
    val maxWidthFactor: Float = 1.8f,
    val maxHeightFactor: Float = 1.8f,
    val belowMaxGlyphHeightFactor: Float = 2.0f,
    val rightMaxGlyphHeightFactor: Float = 0.9f,
    val boundaryExpansionEnabled: Boolean = true,
    val maxMseExclusive: Double = 20.0,
    val redMinMargin: Double = 0.1,
    val blackMinMargin: Double = 0.1,
) {
    companion object {
        /**
         * Source labels; of these, the shown code only ever assigns the compatibility-fallback
         * label itself, through compatibilityDefaults.
         */
        const val SOURCE_CLIENT_DEFAULT = "client_default"
        const val SOURCE_PREPROCESS_LUA = "preprocess_lua"
        const val SOURCE_COMPATIBILITY_FALLBACK = "compatibility_fallback"

        fun compatibilityDefaults(context: PreprocessGameContext): CardSuitRecognitionConfig {
            // Either of the two spellings, found in either the game name or the game mode, is
            // enough to turn on right-side dealer-hand scanning.
            val hasGameScope =
                context.gameName.contains("掼蛋") ||
                    context.gameMode.contains("掼蛋") ||
                    context.gameName.contains("惯蛋") ||
                    context.gameMode.contains("惯蛋")
            // Only the source label and the four toggles are set here; every factor and threshold
            // keeps its constructor default, and enabled stays true. The three card toggles are
            // delegated to their policies with the same name and mode.
            return CardSuitRecognitionConfig(
                source = SOURCE_COMPATIBILITY_FALLBACK,
                dealerHandScanRight = hasGameScope,
                wildJokerEnabled = UnifiedJokerPolicy.isEnabled(
                    gameName = context.gameName,
                    gameMode = context.gameMode,
                ),
                eagleCardEnabled = EagleCardPolicy.isEnabled(
                    gameName = context.gameName,
                    gameMode = context.gameMode,
                ),
                dragonCardEnabled = DragonCardPolicy.isEnabled(
                    gameName = context.gameName,
                    gameMode = context.gameMode,
                ),
            )
        }
    }
}
