/*
 * Picks one area-layout schema from a candidate list for the current game, mode, player count and
 * screen ratio, and tags the pick with an AreaConfigSelectionReason naming the rule that matched.
 * Each public method adapts one schema type by handing its property accessors to one of two
 * generic matchers. selectExactOnly runs a series of stricter-to-looser name and keyword checks.
 * selectWithFallback tries those checks first and then falls back to schemas chosen by player
 * count alone. The class keeps no state, so calls can happen in any order.
 */
package com.velvitix.recognition.core.area

class AreaConfigSchemaSelector {
    /**
     * Uses the fallback chain, so it returns a schema whenever any direction schema has the
     * requested player count.
     */
    fun selectDirectionSchema(
        schemas: List<DirectionSchema>,
        gameName: String,
        gameMode: String,
        playerCount: Int,
        screenRatio: Double
    ): AreaConfigSelection<DirectionSchema>? = selectWithFallback(
        schemas = schemas,
        gameName = gameName,
        gameMode = gameMode,
        playerCount = playerCount,
        screenRatio = screenRatio,
        playerNum = DirectionSchema::player_num,
        isRatio = DirectionSchema::isRightRatio,
        isFallback = DirectionSchema::fallback,
        keywords = DirectionSchema::keywords,
        adapted = DirectionSchema::adapted
    )

    fun selectShowCardSchema(
        schemas: List<ShowCardSchema>,
        gameName: String,
        gameMode: String,
        playerCount: Int,
        screenRatio: Double
    ): AreaConfigSelection<ShowCardSchema>? = selectWithFallback(
        schemas = schemas,
        gameName = gameName,
        gameMode = gameMode,
        playerCount = playerCount,
        screenRatio = screenRatio,
        playerNum = ShowCardSchema::player_num,
        isRatio = ShowCardSchema::isRightRatio,
        isFallback = ShowCardSchema::fallback,
        keywords = ShowCardSchema::keywords,
        adapted = ShowCardSchema::adapted
    )

    /**
     * Show-card lookup whose strictness depends on the game mode.
     */
    fun selectConfiguredShowCardSchema(
        schemas: List<ShowCardSchema>,
        gameName: String,
        gameMode: String,
        playerCount: Int,
        screenRatio: Double
    ): AreaConfigSelection<ShowCardSchema>? {
        // A mode containing this literal text goes through the full fallback chain, exactly as
        // selectShowCardSchema would.
        if (gameMode.contains("双明")) {
            return selectShowCardSchema(schemas, gameName, gameMode, playerCount, screenRatio)
        }
        // Every other mode keeps only schemas whose enabled field is non-null, and matches them
        // exactly, so this branch never yields a fallback reason and may return null.
        val configuredSchemas = schemas.filter { it.enabled != null }
        return selectExactOnly(
            schemas = configuredSchemas,
            gameName = gameName,
            gameMode = gameMode,
            playerCount = playerCount,
            screenRatio = screenRatio,
            playerNum = ShowCardSchema::player_num,
            isRatio = ShowCardSchema::isRightRatio,
            keywords = ShowCardSchema::keywords,
            adapted = ShowCardSchema::adapted
        )
    }

    /**
     * Block schemas get no fallback, so a caller must handle null when nothing matches by name or
     * keyword.
     */
    fun selectBlockSchema(
        schemas: List<BlockSchema>,
        gameName: String,
        gameMode: String,
        playerCount: Int,
        screenRatio: Double
    ): AreaConfigSelection<BlockSchema>? = selectExactOnly(
        schemas = schemas,
        gameName = gameName,
        gameMode = gameMode,
        playerCount = playerCount,
        screenRatio = screenRatio,
        playerNum = BlockSchema::player_num,
        isRatio = BlockSchema::isRightRatio,
        keywords = BlockSchema::keywords,
        adapted = BlockSchema::adapted
    )

    /**
     * Narrowing by scene first means a schema can never be chosen for a different OCR scene, even
     * if its keywords match.
     */
    fun selectOcrAreaSchema(
        schemas: List<OcrAreaSchema>,
        gameName: String,
        gameMode: String,
        playerCount: Int,
        screenRatio: Double,
        scene: OcrSceneType
    ): AreaConfigSelection<OcrAreaSchema>? = selectExactOnly(
        schemas = schemas.filter { it.scene == scene },
        gameName = gameName,
        gameMode = gameMode,
        playerCount = playerCount,
        screenRatio = screenRatio,
        playerNum = OcrAreaSchema::player_num,
        isRatio = OcrAreaSchema::isRightRatio,
        keywords = OcrAreaSchema::keywords,
        adapted = OcrAreaSchema::adapted
    )

    /**
     * When an exact match fails, same-player schemas are tried in order: marked fallback with a
     * fitting ratio, then marked fallback alone, then a fitting ratio alone, then the first one
     * listed.
     */
    private fun <T> selectWithFallback(
        schemas: List<T>,
        gameName: String,
        gameMode: String,
        playerCount: Int,
        screenRatio: Double,
        playerNum: (T) -> Int,
        isRatio: (T, Double) -> Boolean,
        isFallback: (T) -> Boolean,
        keywords: (T) -> List<String>,
        adapted: (T) -> List<String>
    ): AreaConfigSelection<T>? {
        selectExactOnly(schemas, gameName, gameMode, playerCount, screenRatio, playerNum, isRatio, keywords, adapted)?.let { return it }
        // For example, with playerCount 3, only schemas whose player_num is 3 stay in this list.
        val samePlayer = schemas.filter { playerNum(it) == playerCount }
        samePlayer.firstOrNull { isFallback(it) && isRatio(it, screenRatio) }?.let {
            return AreaConfigSelection(it, AreaConfigSelectionReason.PLAYER_FALLBACK_RATIO)
        }
        samePlayer.firstOrNull { isFallback(it) }?.let {
            return AreaConfigSelection(it, AreaConfigSelectionReason.PLAYER_FALLBACK)
        }
        samePlayer.firstOrNull { isRatio(it, screenRatio) }?.let {
            return AreaConfigSelection(it, AreaConfigSelectionReason.PLAYER_RATIO)
        }
        // Any non-empty same-player list therefore produces a result here, whatever its ratio or
        // fallback flag.
        samePlayer.firstOrNull()?.let {
            return AreaConfigSelection(it, AreaConfigSelectionReason.PLAYER_FIRST)
        }
        schemas.firstOrNull { isFallback(it) && playerNum(it) == playerCount && isRatio(it, screenRatio) }?.let {
            return AreaConfigSelection(it, AreaConfigSelectionReason.GLOBAL_FALLBACK_RATIO)
        }
        schemas.firstOrNull { isFallback(it) && playerNum(it) == playerCount }?.let {
            return AreaConfigSelection(it, AreaConfigSelectionReason.GLOBAL_FALLBACK)
        }
        return null
    }

    /**
     * Every rule requires a matching player count and a screen ratio accepted by isRatio. Within
     * one rule, the earliest schema in list order wins.
     */
    private fun <T> selectExactOnly(
        schemas: List<T>,
        gameName: String,
        gameMode: String,
        playerCount: Int,
        screenRatio: Double,
        playerNum: (T) -> Int,
        isRatio: (T, Double) -> Boolean,
        keywords: (T) -> List<String>,
        adapted: (T) -> List<String>
    ): AreaConfigSelection<T>? {
        // The name and mode are joined with no separator, so name "A" and mode "B" give "AB".
        val combined = gameName + gameMode
        // This is an exact element match in the adapted list, not a substring test.
        schemas.firstOrNull {
            playerNum(it) == playerCount && isRatio(it, screenRatio) && adapted(it).contains(combined)
        }?.let {
            return AreaConfigSelection(it, AreaConfigSelectionReason.EXACT_GAME_AND_MODE)
        }
        // If no adapted entry names the game plus its mode, an entry naming the game alone is
        // accepted.
        schemas.firstOrNull {
            playerNum(it) == playerCount && isRatio(it, screenRatio) && adapted(it).contains(gameName)
        }?.let {
            return AreaConfigSelection(it, AreaConfigSelectionReason.EXACT_GAME)
        }
        // A comma-separated keyword matches only when every part occurs in game name plus mode
        schemas.firstOrNull { schema ->
            playerNum(schema) == playerCount && isRatio(schema, screenRatio) &&
                keywords(schema).any { keyword -> keyword.contains(",") && keyword.split(",").all { combined.contains(it) } }
        }?.let {
            return AreaConfigSelection(it, AreaConfigSelectionReason.MULTI_KEYWORD)
        }
        // Single keywords match as substrings of the combined text; for example, keyword "B"
        // matches "AB".
        schemas.firstOrNull { schema ->
            playerNum(schema) == playerCount && isRatio(schema, screenRatio) &&
                keywords(schema).any { keyword -> !keyword.contains(",") && combined.contains(keyword) }
        }?.let {
            return AreaConfigSelection(it, AreaConfigSelectionReason.SINGLE_KEYWORD)
        }
        // Null means no schema passed the player, ratio, and name or keyword tests.
        return null
    }
}
