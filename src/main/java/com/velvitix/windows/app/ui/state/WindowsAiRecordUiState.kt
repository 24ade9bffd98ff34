/*
 * Holds the whole selection state of the AI record screen as an immutable value; every edit method
 * returns a new copy and never changes the receiver. Play mode, sub-mode and custom mode combine
 * into effectiveGameMode, the key for card-count overrides. The same key, with platform, player
 * count and deck count, also picks the overlay profile. Most selection edits finish with
 * applyMatchingPreset, which either forces six players and six decks for eagle/dragon variants or
 * applies the best-matching game preset. fromSettings and toSettings convert to and from the
 * persisted WindowsUiSettings, and fromSettings validates and clamps loaded values against
 * default().
 */
package com.velvitix.windows.app.ui.state

import com.velvitix.recognition.core.inference.DragonCardPolicy
import com.velvitix.recognition.core.inference.EagleCardPolicy
import com.velvitix.windows.app.ui.settings.WindowsPokerOverlayPreferences
import com.velvitix.windows.app.ui.settings.WindowsPokerOverlayProfileKey
import com.velvitix.windows.app.ui.settings.WindowsUiSettings

/**
 * All list options, selections and per-mode overrides live in one value, so the derived properties
 * below are recomputed on every read and never cached.
 */
data class WindowsAiRecordUiState(
    val gamePlatforms: List<WindowsGamePlatformOption>,
    val selectedGamePlatform: String,
    val allowAddGamePlatform: Boolean,
    val playModes: List<WindowsPlayModeOption>,
    val selectedPlayMode: String,
    val selectedSubMode: String,
    val customModes: List<String>,
    val selectedCustomMode: String,
    val playerCounts: List<WindowsPlayerCountOption>,
    val selectedPlayerCount: Int,
    val deckCounts: List<WindowsDeckCountOption>,
    val selectedDeckCount: Int,
    val cardCountOverrides: Map<String, Map<String, Int>>,
    val pokerOverlayProfiles: Map<String, WindowsPokerOverlayPreferences> = emptyMap(),
    val gamePresets: List<WindowsGamePresetOption> = emptyList(),
    val isLoggedIn: Boolean,
    val membershipLabel: String
) {
    /**
     * Matched by title; null when selectedPlayMode is not one of playModes, which makes
     * subModeOptions empty.
     */
    val selectedPlayModeOption: WindowsPlayModeOption?
        get() = playModes.firstOrNull { it.title == selectedPlayMode }

    val subModeOptions: List<String>
        get() = selectedPlayModeOption?.subModes.orEmpty()

    /**
     * Joins mode and sub-mode with no separator, e.g. "斗地主" + "去掉345" gives "斗地主去掉345", which
     * baseCardCounts then matches by substring. The custom play mode appends the custom name
     * instead, and the 510K and 红十 custom sub-modes map to fixed keys that do not depend on
     * selectedCustomMode. The custom play mode branch is checked first, so its sub-mode is
     * ignored.
     */
    val effectiveGameMode: String
        get() = when {
            selectedPlayMode == CUSTOM_MODE -> "$CUSTOM_MODE$selectedCustomMode"
            selectedPlayMode == "510K" && selectedSubMode == CUSTOM_MODE -> "自定义510K子玩法自定义"
            selectedPlayMode == "红十" && selectedSubMode == CUSTOM_MODE -> "自定义红十子玩法自定义"
            selectedSubMode.isNotBlank() -> "$selectedPlayMode$selectedSubMode"
            else -> selectedPlayMode
        }

    val customModeName: String
        get() = if (selectedPlayMode == CUSTOM_MODE) selectedCustomMode else ""

    /**
     * A stored override map for the effective mode replaces the base wholesale; the base is used
     * only when no override exists. With eagle or dragon cards active the base is six decks (24 of
     * each rank, 6 of D and X) with "3" lowered to 6. For example, dragon on and eagle off with no
     * overrides gives L=6 and no E key.
     */
    val currentCardCounts: Map<String, Int>
        get() {
            val overrides = cardCountOverrides[effectiveGameMode]
            val base = if (eagleCardEnabled || dragonCardEnabled) {
                baseCardCounts("", 6) + ("3" to 6)
            } else {
                baseCardCounts(effectiveGameMode, selectedDeckCount)
            }
            val withOptionalCards = (overrides ?: base)
                .let { current ->
                    if (dragonCardEnabled) {
                        // Defaults to 6 when no override is stored, and a stored value such as 9
                        // is clamped to 6.
                        current + ("L" to (overrides?.get("L") ?: 6).coerceIn(0, 6))
                    } else {
                        // Removing the key keeps disabled optional cards out of the counts and out
                        // of cardConfigJson, even when an override map still holds them.
                        current - "L"
                    }
                }
                .let { current ->
                    if (eagleCardEnabled) {
                        current + ("E" to (overrides?.get("E") ?: 6).coerceIn(0, 6))
                    } else {
                        current - "E"
                    }
                }
            return withOptionalCards
        }

    val dragonCardEnabled: Boolean
        get() = DragonCardPolicy.isEnabled(selectedGamePlatform, effectiveGameMode)

    val eagleCardEnabled: Boolean
        get() = EagleCardPolicy.isEnabled(selectedGamePlatform, effectiveGameMode)

    /**
     * Keeps CARD_ORDER's order but hides E and L when their policy is off; updateCardCount uses
     * this list to reject cards that are not shown.
     */
    val cardOrder: List<String>
        get() = CARD_ORDER.filter { card ->
            !((card == "E" && !eagleCardEnabled) || (card == "L" && !dragonCardEnabled))
        }

    /**
     * Serialises currentCardCounts, so it reflects overrides, the optional-card rules and the
     * current deck count.
     */
    val cardConfigJson: String
        get() = toCardConfigJson(currentCardCounts)

    /**
     * Changing platform, effective mode, player count or deck count moves to a different overlay
     * profile key, so each combination keeps its own preferences.
     */
    val pokerOverlayProfileKey: String
        get() = WindowsPokerOverlayProfileKey.create(
            platform = selectedGamePlatform,
            gameMode = effectiveGameMode,
            playerCount = selectedPlayerCount,
            deckCount = selectedDeckCount
        )

    /**
     * A missing profile yields a fresh default instance rather than null.
     */
    val pokerOverlayPreferences: WindowsPokerOverlayPreferences
        get() = pokerOverlayProfiles[pokerOverlayProfileKey]?.sanitize()
            ?: WindowsPokerOverlayPreferences()

    /**
     * The preset match depends on the platform, so it is rerun after every platform change.
     */
    fun selectPlatform(name: String): WindowsAiRecordUiState =
        copy(selectedGamePlatform = name).applyMatchingPreset()

    /**
     * Trims and caps the name at MAX_NAME_LENGTH. A name already in the list keeps the current
     * order. A new name goes to the front and the list is cut to MAX_HISTORY: with 10 saved names,
     * adding one keeps the new name plus the first 9.
     */
    fun addPlatform(input: String): WindowsAiRecordUiState {
        val clean = input.trim().take(MAX_NAME_LENGTH)
        if (clean.isEmpty()) {
            return this
        }
        val names = gamePlatforms.map { it.name }
        val updated = if (clean in names) {
            gamePlatforms
        } else {
            (listOf(clean) + names.take(MAX_HISTORY - 1)).map { WindowsGamePlatformOption(it) }
        }
        return copy(gamePlatforms = updated, selectedGamePlatform = clean).applyMatchingPreset()
    }

    /**
     * When the removed platform was selected, selection moves to the first remaining one, or to ""
     * once the list is empty.
     */
    fun removePlatform(name: String): WindowsAiRecordUiState {
        val updated = gamePlatforms.filterNot { it.name == name }
        return copy(
            gamePlatforms = updated,
            selectedGamePlatform = if (selectedGamePlatform == name) {
                updated.firstOrNull()?.name.orEmpty()
            } else {
                selectedGamePlatform
            }
        ).applyMatchingPreset()
    }

    /**
     * Unknown modes are ignored, and so is the custom mode while no custom names exist, since it
     * would have nothing to select. The first sub-mode is chosen. Modes in FOUR_PLAYER_MODES force
     * 4 players and the recommended deck count: 2 for 掼蛋, 1 for 双扣 and 510K. A matching preset may
     * then override both.
     */
    fun selectPlayMode(mode: String): WindowsAiRecordUiState {
        val option = playModes.firstOrNull { it.title == mode } ?: return this
        if (mode == CUSTOM_MODE && customModes.isEmpty()) {
            return this
        }
        val forceFourPlayers = mode in FOUR_PLAYER_MODES
        return copy(
            selectedPlayMode = mode,
            selectedSubMode = option.subModes.firstOrNull().orEmpty(),
            selectedCustomMode = if (mode == CUSTOM_MODE) customModes.first() else selectedCustomMode,
            selectedPlayerCount = if (forceFourPlayers) 4 else selectedPlayerCount,
            selectedDeckCount = if (forceFourPlayers) recommendedDeckCount(mode, 4) else selectedDeckCount
        ).applyMatchingPreset()
    }

    /**
     * The sub-mode is not checked against subModeOptions; it only changes effectiveGameMode and
     * the preset match.
     */
    fun selectSubMode(subMode: String): WindowsAiRecordUiState =
        copy(selectedSubMode = subMode).applyMatchingPreset()

    /**
     * Uses the same trim, length cap and front-insert history as addPlatform. It also switches to
     * the custom play mode with a blank sub-mode, so effectiveGameMode becomes CUSTOM_MODE plus
     * the new name.
     */
    fun addCustomMode(input: String): WindowsAiRecordUiState {
        val clean = input.trim().take(MAX_NAME_LENGTH)
        if (clean.isEmpty()) {
            return this
        }
        val updated = if (clean in customModes) {
            customModes
        } else {
            listOf(clean) + customModes.take(MAX_HISTORY - 1)
        }
        return copy(
            selectedPlayMode = CUSTOM_MODE,
            selectedSubMode = "",
            customModes = updated,
            selectedCustomMode = clean
        ).applyMatchingPreset()
    }

    /**
     * Only names already in customModes can be selected; anything else returns the state
     * unchanged.
     */
    fun selectCustomMode(name: String): WindowsAiRecordUiState {
        if (name !in customModes) {
            return this
        }
        return copy(
            selectedPlayMode = CUSTOM_MODE,
            selectedSubMode = "",
            selectedCustomMode = name
        ).applyMatchingPreset()
    }

    /**
     * Overrides are dropped under both the prefixed key that effectiveGameMode produces and the
     * bare name. Four outcomes follow: another custom mode was selected, the next remaining name
     * is selected, the list is cleared while a non-custom mode is active, or play falls back to
     * 斗地主/默认.
     */
    fun removeCustomMode(name: String): WindowsAiRecordUiState {
        val updated = customModes.filterNot { it == name }
        val updatedOverrides = cardCountOverrides - "$CUSTOM_MODE$name" - name
        if (selectedCustomMode != name) {
            return copy(customModes = updated, cardCountOverrides = updatedOverrides)
        }
        if (updated.isNotEmpty()) {
            return copy(
                customModes = updated,
                selectedCustomMode = updated.first(),
                cardCountOverrides = updatedOverrides
            ).applyMatchingPreset()
        }
        // effectiveGameMode reads selectedCustomMode only when the custom play mode is active, so
        // this branch leaves the effective mode unchanged and does not rerun the preset.
        if (selectedPlayMode != CUSTOM_MODE) {
            return copy(customModes = emptyList(), selectedCustomMode = "", cardCountOverrides = updatedOverrides)
        }
        return copy(
            selectedPlayMode = "斗地主",
            selectedSubMode = "默认",
            customModes = emptyList(),
            selectedCustomMode = "",
            cardCountOverrides = updatedOverrides
        ).applyMatchingPreset()
    }

    /**
     * The deck count follows the new player count only while it still equals the recommendation
     * for the old count, so a manual deck choice survives. For example, 斗地主 with 3 players and 1
     * deck moved to 5 players gets 2 decks, but with 3 decks chosen it stays at 3. No preset is
     * rerun here.
     */
    fun selectPlayerCount(count: Int): WindowsAiRecordUiState {
        if (count == selectedPlayerCount) {
            return this
        }
        val shouldUpdateDeckCount = selectedDeckCount ==
            recommendedDeckCount(selectedPlayMode, selectedPlayerCount)
        return copy(
            selectedPlayerCount = count,
            selectedDeckCount = if (shouldUpdateDeckCount) {
                recommendedDeckCount(selectedPlayMode, count)
            } else {
                selectedDeckCount
            }
        )
    }

    /**
     * When the mode has overrides, ordinary ranks are rebuilt from the base for the new deck
     * count; only stored E and L values carry over. For example, A edited to 5 at 2 decks becomes
     * 12 after switching to 3 decks. Without overrides nothing is stored, and currentCardCounts
     * derives from the new count.
     */
    fun selectDeckCount(count: Int): WindowsAiRecordUiState {
        if (count == selectedDeckCount) {
            return this
        }
        val updatedOverrides = if (cardCountOverrides.containsKey(effectiveGameMode)) {
            val overrides = cardCountOverrides.getValue(effectiveGameMode)
            val newBase = baseCardCounts(effectiveGameMode, count) - "E"
            val reserved = overrides["E"]?.let { newBase + ("E" to it) } ?: newBase
            cardCountOverrides + (
                effectiveGameMode to (reserved + overrides.filterKeys { it == "L" })
            )
        } else {
            cardCountOverrides
        }
        return copy(selectedDeckCount = count, cardCountOverrides = updatedOverrides)
    }

    fun updateCardCount(card: String, count: Int): WindowsAiRecordUiState {
        // E and L accept 0 to 6, and every other card accepts CARD_COUNT_RANGE. Hidden cards and a
        // blank effective mode leave the state unchanged.
        val range = if (card == "E" || card == "L") 0..6 else CARD_COUNT_RANGE
        if (card !in cardOrder || effectiveGameMode.isBlank() || count !in range) {
            return this
        }
        // Stores the full current snapshot, not just one card, because an override map replaces
        // the base wholesale when read.
        val updatedCounts = currentCardCounts + (card to count)
        return copy(cardCountOverrides = cardCountOverrides + (effectiveGameMode to updatedCounts))
    }

    /**
     * The preferences are sanitised and stored under the current profile key, replacing any
     * earlier entry for that key.
     */
    fun updatePokerOverlayPreferences(
        preferences: WindowsPokerOverlayPreferences
    ): WindowsAiRecordUiState = copy(
        pokerOverlayProfiles = pokerOverlayProfiles + (
            pokerOverlayProfileKey to preferences.sanitize()
            )
    )

    /**
     * Replacing the presets reruns the match against the current platform and mode.
     */
    fun withGamePresets(presets: List<WindowsGamePresetOption>): WindowsAiRecordUiState =
        copy(gamePresets = presets).applyMatchingPreset()

    /**
     * Only user choices are persisted. Option lists, gamePresets, login state and the membership
     * label are rebuilt from default() or set elsewhere.
     */
    fun toSettings(): WindowsUiSettings =
        WindowsUiSettings(
            gamePlatforms = gamePlatforms.map { it.name },
            selectedGamePlatform = selectedGamePlatform,
            selectedPlayMode = selectedPlayMode,
            selectedSubMode = selectedSubMode,
            customModes = customModes,
            selectedCustomMode = selectedCustomMode,
            selectedPlayerCount = selectedPlayerCount,
            selectedDeckCount = selectedDeckCount,
            cardCountOverrides = cardCountOverrides,
            pokerOverlayProfiles = pokerOverlayProfiles
        )

    // Eagle/dragon variants force six players and six decks; otherwise the best-scoring preset applies.
    private fun applyMatchingPreset(): WindowsAiRecordUiState {
        if (eagleCardEnabled || dragonCardEnabled) {
            return copy(selectedPlayerCount = 6, selectedDeckCount = 6)
        }
        // A null score means no match. Ties go to the earliest preset because the index is
        // negated: scores [3, 5, 5] pick index 1. With no match the state is returned unchanged.
        val preset = gamePresets
            .mapIndexedNotNull { index, option ->
                option.matchScore(selectedGamePlatform, effectiveGameMode)?.let {
                    Triple(option, it, index)
                }
            }
            .maxWithOrNull(
                compareBy<Triple<WindowsGamePresetOption, Int, Int>> { it.second }
                    .thenBy { -it.third }
            )
            ?.first
            ?: return this
        val mode = effectiveGameMode
        // Seeds overrides only when the preset has initial counts and the mode has none, so user
        // edits are never overwritten. The preset's deck count builds the base, E is dropped, and
        // the preset counts then replace matching keys.
        val seededOverrides = if (
            preset.initialCardCounts.isNotEmpty() && mode !in cardCountOverrides
        ) {
            cardCountOverrides + (
                mode to (
                    baseCardCounts(mode, preset.deckCount ?: selectedDeckCount) -
                        "E" +
                        preset.initialCardCounts
                    )
                )
        } else {
            cardCountOverrides
        }
        // Preset player and deck counts apply only inside the selectable ranges; other values keep
        // the current selection.
        return copy(
            selectedPlayerCount = preset.playerCount?.takeIf { it in 2..6 } ?: selectedPlayerCount,
            selectedDeckCount = preset.deckCount?.takeIf { it in 1..6 } ?: selectedDeckCount,
            cardCountOverrides = seededOverrides
        )
    }

    companion object {
        const val MAX_HISTORY = 10
        const val MAX_NAME_LENGTH = 30
        const val CUSTOM_MODE = "自定义"

        /**
         * Sets both the display order and the JSON key order, with the optional L and E cards
         * first.
         */
        val CARD_ORDER = listOf(
            "L", "E", "D", "X", "2", "A", "K", "Q", "J", "10", "9", "8", "7", "6", "5", "4", "3"
        )
        val CARD_COUNT_RANGE = 0..99
        private val FOUR_PLAYER_MODES = setOf("掼蛋", "双扣", "510K")

        /**
         * An empty platform list falls back to the saved selection alone; duplicates are removed
         * and the list capped. The selected platform must be in the list, otherwise it becomes "".
         * The play mode must be a known title, and custom also needs saved names, otherwise it
         * falls back to 斗地主. Counts are clamped to the option ranges, while sub-mode and overrides
         * are taken as stored. Presets are not applied here.
         */
        fun fromSettings(settings: WindowsUiSettings): WindowsAiRecordUiState {
            val defaults = default()
            val savedPlatforms = settings.gamePlatforms.ifEmpty {
                settings.selectedGamePlatform.takeIf { it.isNotBlank() }?.let { listOf(it) }.orEmpty()
            }.distinct().take(MAX_HISTORY)
            val gamePlatforms = savedPlatforms.map(::WindowsGamePlatformOption)
            val selectedGamePlatform = settings.selectedGamePlatform
                .takeIf { platform -> gamePlatforms.any { it.name == platform } }
                .orEmpty()

            val customModes = settings.customModes.distinct().take(MAX_HISTORY)
            val selectedPlayMode = settings.selectedPlayMode
                .takeIf {
                    defaults.playModes.any { option -> option.title == it } &&
                        (it != CUSTOM_MODE || customModes.isNotEmpty())
                }
                ?: "斗地主"

            return defaults.copy(
                gamePlatforms = gamePlatforms,
                selectedGamePlatform = selectedGamePlatform,
                selectedPlayMode = selectedPlayMode,
                selectedSubMode = settings.selectedSubMode,
                customModes = customModes,
                selectedCustomMode = settings.selectedCustomMode
                    .takeIf { it in customModes }
                    ?: customModes.firstOrNull().orEmpty(),
                selectedPlayerCount = settings.selectedPlayerCount.coerceIn(2, 6),
                selectedDeckCount = settings.selectedDeckCount.coerceIn(1, 6),
                cardCountOverrides = settings.cardCountOverrides,
                pokerOverlayProfiles = settings.pokerOverlayProfiles.mapValues {
                    it.value.sanitize()
                }
            )
        }

        /**
         * Player counts run 2 to 6 and deck counts 1 to 6, matching the clamps used in
         * fromSettings and applyMatchingPreset.
         */
        fun default(): WindowsAiRecordUiState {
            return WindowsAiRecordUiState(
                gamePlatforms = emptyList(),
                selectedGamePlatform = "",
                allowAddGamePlatform = true,
                playModes = listOf(
                    WindowsPlayModeOption(
                        "斗地主",
                        listOf("默认", "去掉345", "去掉34", "去掉2(临汾)")
                    ),
                    WindowsPlayModeOption("跑得快", listOf("经典16张", "15张", "13张")),
                    WindowsPlayModeOption("双扣", listOf("默认", "双明玩法")),
                    WindowsPlayModeOption("掼蛋", listOf("默认", "团团转")),
                    WindowsPlayModeOption("510K", listOf("有大小王", "去大小王", CUSTOM_MODE)),
                    WindowsPlayModeOption("干瞪眼"),
                    WindowsPlayModeOption("锄大地"),
                    WindowsPlayModeOption(
                        "红十",
                        listOf("只去大小王", "去大小王+去345", CUSTOM_MODE)
                    ),
                    WindowsPlayModeOption(
                        "A3纸牌",
                        listOf("A3独食(不带大小王)", "32牛鬼(带大小王)")
                    ),
                    WindowsPlayModeOption(CUSTOM_MODE)
                ),
                selectedPlayMode = "斗地主",
                selectedSubMode = "默认",
                customModes = emptyList(),
                selectedCustomMode = "",
                playerCounts = (2..6).map(::WindowsPlayerCountOption),
                selectedPlayerCount = 3,
                deckCounts = (1..6).map(::WindowsDeckCountOption),
                selectedDeckCount = 1,
                cardCountOverrides = emptyMap(),
                pokerOverlayProfiles = emptyMap(),
                isLoggedIn = false,
                membershipLabel = "VIP"
            )
        }

        /**
         * Each deck adds 4 of every ordinary rank and one D and one X; E and L start at 0. Two
         * independent when blocks run in turn: rank removal first, then the 跑得快 and no-joker
         * rules. A mode of "" matches no branch. For example, "跑得快15张" with 1 deck gives D=0, X=0,
         * 2=1, A=1, K=3.
         */
        fun baseCardCounts(mode: String, deckCount: Int): Map<String, Int> {
            val defaults = CARD_ORDER.associateWith { card ->
                when (card) {
                    "D", "X" -> deckCount
                    "E", "L" -> 0
                    else -> 4 * deckCount
                }
            }.toMutableMap()

            when {
                // Only the first matching branch runs, and any mode containing "去掉345" also
                // contains "去掉34", so this branch must come first.
                mode.contains("去掉345") || mode.contains("去大小王+去345") ->
                    listOf("3", "4", "5").forEach { defaults[it] = 0 }

                mode.contains("去掉34") ->
                    listOf("3", "4").forEach { defaults[it] = 0 }

                // Sets a fixed 2, whatever the deck count.
                mode.contains("去掉2(临汾)") -> defaults["2"] = 2
            }
            when {
                mode.contains("跑得快15张") -> {
                    defaults["D"] = 0
                    defaults["X"] = 0
                    defaults["2"] = deckCount
                    defaults["A"] = deckCount
                    defaults["K"] = 3 * deckCount
                }
                mode.contains("跑得快13张") -> {
                    defaults["D"] = 0
                    defaults["X"] = 0
                }
                mode.contains("跑得快经典16张") -> {
                    defaults["D"] = 0
                    defaults["X"] = 0
                    defaults["2"] = deckCount
                    defaults["A"] = 3 * deckCount
                }
                mode.contains("510K去大小王") ||
                    mode.contains("红十只去大小王") ||
                    mode.contains("红十去大小王+去345") ||
                    mode.contains("A3独食") ||
                    mode.startsWith("锄大地") -> {
                    defaults["D"] = 0
                    defaults["X"] = 0
                }
            }
            return defaults
        }

        /**
         * 掼蛋 always gets 2 decks; other modes get 2 above four players and 1 otherwise.
         */
        private fun recommendedDeckCount(mode: String, playerCount: Int): Int =
            if (mode == "掼蛋") 2 else if (playerCount > 4) 2 else 1

        /**
         * Drops keys outside CARD_ORDER and writes the rest in that order, e.g. {"3":6,"L":6}
         * becomes {"L":6,"3":6}.
         */
        private fun toCardConfigJson(counts: Map<String, Int>): String =
            counts.keys
                .filter { it in CARD_ORDER }
                .sortedBy { CARD_ORDER.indexOf(it) }
                .joinToString(prefix = "{", postfix = "}", separator = ",") { card ->
                    "\"$card\":${counts[card] ?: 0}"
                }
    }
}
