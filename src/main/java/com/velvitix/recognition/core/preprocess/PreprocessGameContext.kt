/*
 * Holds the game and strategy identity handed to preprocess scripts; toLuaMap exposes it under
 * snake_case keys, kept in declaration order by the linked map.
 */
package com.velvitix.recognition.core.preprocess

data class PreprocessGameContext(
    val gameName: String,
    val gameMode: String,
    val playerCount: Int,
    val deckCount: Int,
    val strategyId: String,
    val strategyVersion: String,
) {
    fun toLuaMap(): Map<String, Any> = linkedMapOf(
        "game_name" to gameName,
        "game_mode" to gameMode,
        "player_count" to playerCount,
        "deck_count" to deckCount,
        "strategy_id" to strategyId,
        "strategy_version" to strategyVersion,
    )
}
