/*
 * Lists the reasons that can be recorded in an AreaConfigSelection for why a schema was chosen.
 */
package com.velvitix.recognition.core.area

enum class AreaConfigSelectionReason {
    EXACT_GAME_AND_MODE,
    EXACT_GAME,
    MULTI_KEYWORD,
    SINGLE_KEYWORD,
    PLAYER_FALLBACK_RATIO,
    PLAYER_FALLBACK,
    PLAYER_RATIO,
    PLAYER_FIRST,
    GLOBAL_FALLBACK_RATIO,
    GLOBAL_FALLBACK
}
