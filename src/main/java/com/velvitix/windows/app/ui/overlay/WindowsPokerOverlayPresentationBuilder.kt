/*
 * Turns a loosely typed recognition summary into overlay models: one list of card tiles showing
 * remaining counts, and one list of per-seat play records. `preview` builds a static layout from
 * configured counts. `build` resolves a phase through WindowsPokerOverlayStateMachine and fills
 * cards and records only while gaming, or while blocked with a captured hand. Every card label
 * from any input passes through normalizeCardLabel, so short codes and joker variants land on the
 * same map keys. Remaining counts start from configured or default pool sizes; seen cards are then
 * subtracted.
 */
package com.velvitix.windows.app.ui.overlay

import com.velvitix.recognition.core.card.PokerCardLabel
import com.velvitix.recognition.core.inference.DragonCardPolicy
import com.velvitix.recognition.core.inference.EagleCardPolicy
import com.velvitix.recognition.core.inference.UnifiedJokerPolicy
import com.velvitix.windows.app.ui.state.WindowsRecordingState

object WindowsPokerOverlayPresentationBuilder {
    /**
     * Builds a layout sample with no recognition data: each card shows its configured or default
     * count, and each seat record has a null count and empty detail.
     */
    fun preview(
        playerCount: Int,
        deckCount: Int,
        gameLabel: String,
        initialCardCounts: Map<String, Int>,
        gameName: String = "",
        gameMode: String = "",
    ): WindowsPokerOverlayPresentation {
        val unifiedJokers = UnifiedJokerPolicy.isEnabled(gameName, gameMode)
        val dragonCardEnabled = DragonCardPolicy.isEnabled(gameName, gameMode)
        val eagleCardEnabled = EagleCardPolicy.isEnabled(gameName, gameMode)
        // Counts are merged by normalized key, so with unified jokers {"大王":1,"小王":1} becomes
        // {"王":2}.
        val configuredCounts = normalizeCountMap(initialCardCounts, unifiedJokers)
        // The joker pool is computed with unifiedJokers off so 大王 and 小王 stay separate keys, and
        // it becomes the maximum for the merged 王 tile.
        val configuredJokerCount = configuredJokerPoolCount(initialCardCounts, deckCount)
        // distinct is needed because in unified mode both joker display names map to 王 and would
        // otherwise yield two identical tiles.
        val labels = PokerCardLabel.displayOrder()
            .filterNot { it == PokerCardLabel.EAGLE && !eagleCardEnabled }
            .filterNot { it == PokerCardLabel.DRAGON && !dragonCardEnabled }
            .map { normalizeCardLabel(it.displayName, unifiedJokers) }
            .distinct()
        val cards = labels.map { label ->
            WindowsPokerOverlayCard(
                id = label,
                label = shortCardLabel(label, unifiedJokers),
                count = configuredCounts[label] ?: defaultCardCount(label, deckCount, configuredJokerCount),
                maxCount = defaultCardCount(label, deckCount, configuredJokerCount),
            )
        }
        return WindowsPokerOverlayPresentation(
            phase = WindowsPokerOverlayPhase.GAMING,
            tone = WindowsPokerOverlayTone.LIVE,
            gameLabel = gameLabel,
            statusLabel = "布局预览",
            cards = cards,
            records = positions(playerCount).map { (position, label) ->
                WindowsPokerOverlayRecord(position = position, label = label, count = null, detail = "")
            },
        )
    }

    /**
     * Builds the live overlay; displaySummary values are read defensively, so a missing or wrongly
     * typed entry behaves like an empty one.
     */
    fun build(
        recordingState: WindowsRecordingState,
        displaySummary: Map<String, Any?>,
        playerCount: Int,
        deckCount: Int,
        gameLabel: String = "",
        gameName: String = "",
        gameMode: String = "",
        initialCardCounts: Map<String, Int>? = null,
    ): WindowsPokerOverlayPresentation {
        // Game data counts as present as soon as playerInitHands yields at least one label.
        val hasGameData = stringList(displaySummary["playerInitHands"]).isNotEmpty()
        val blocked = booleanValue(displaySummary["screenRecordBlocked"])
        val phase = WindowsPokerOverlayStateMachine.resolve(recordingState, hasGameData, blocked)
        // A blocked screen keeps showing the last cards and records only if a hand had been
        // captured; retainsGameData carries this flag to the presentation.
        val hasFrozenData = phase == WindowsPokerOverlayPhase.SCREEN_BLOCKED && hasGameData
        val cards = if (phase == WindowsPokerOverlayPhase.GAMING || hasFrozenData) {
            buildCards(displaySummary, playerCount, deckCount, gameName, gameMode, initialCardCounts)
        } else {
            emptyList()
        }
        val records = if (phase == WindowsPokerOverlayPhase.GAMING || hasFrozenData) {
            buildRecords(displaySummary["playedCards"], playerCount, UnifiedJokerPolicy.isEnabled(gameName, gameMode))
        } else {
            emptyList()
        }
        return WindowsPokerOverlayPresentation(
            phase = phase,
            tone = toneFor(phase),
            gameLabel = gameLabel.trim(),
            statusLabel = statusFor(phase),
            cards = cards,
            records = records,
            blockedMessage = when (displaySummary["screenRecordBlockReason"]?.toString()) {
                "WINDOW_OCCLUDED" -> "游戏窗口被遮挡，请移开其他窗口"
                "WINDOW_MINIMIZED" -> "游戏窗口已最小化，请恢复游戏"
                else -> "当前画面不可记牌"
            },
            retainsGameData = hasFrozenData,
        )
    }

    /**
     * Summary overrides take precedence: availableCardLabelsOverride replaces the label list and
     * remainingCardsOverride replaces the whole remaining calculation.
     */
    private fun buildCards(
        summary: Map<String, Any?>,
        playerCount: Int,
        deckCount: Int,
        gameName: String,
        gameMode: String,
        initialCardCounts: Map<String, Int>?,
    ): List<WindowsPokerOverlayCard> {
        val unifiedJokers = UnifiedJokerPolicy.isEnabled(gameName, gameMode)
        val dragonCardEnabled = DragonCardPolicy.isEnabled(gameName, gameMode)
        val eagleCardEnabled = EagleCardPolicy.isEnabled(gameName, gameMode)
        val labels = summary["availableCardLabelsOverride"]
            ?.let { stringList(it, unifiedJokers) }
            ?: PokerCardLabel.displayOrder()
                .filterNot { it == PokerCardLabel.EAGLE && !eagleCardEnabled }
                .filterNot { it == PokerCardLabel.DRAGON && !dragonCardEnabled }
                .map { normalizeCardLabel(it.displayName, unifiedJokers) }
        // This second filter is what removes disabled 鹰/龙 from an override list, which skips the
        // displayOrder filtering above.
        val filteredLabels = labels
            .filterNot { (!eagleCardEnabled && it == "鹰") || (!dragonCardEnabled && it == "龙") }
            .distinct()
        val configuredJokerCount = configuredJokerPoolCount(initialCardCounts, deckCount)
        // If remainingCardsOverride is present but not a map, intMap returns an empty map rather
        // than null, so the calculation is skipped and every tile shows 0.
        val remainingMap = summary["remainingCardsOverride"]?.let { intMap(it, unifiedJokers) }
            ?: calculateRemaining(summary, filteredLabels, playerCount, deckCount, gameName, initialCardCounts, unifiedJokers)
        return filteredLabels.map { label ->
            WindowsPokerOverlayCard(
                id = label,
                label = shortCardLabel(label, unifiedJokers),
                count = remainingMap[label]?.coerceAtLeast(0) ?: 0,
                maxCount = defaultCardCount(label, deckCount, configuredJokerCount),
            )
        }
    }

    /**
     * With deckCount 2: each rank gets 8, 大王 and 小王 get 2 each, and 王 gets the joker pool (4
     * unless configured).
     */
    private fun defaultCardCount(label: String, deckCount: Int, configuredJokerPoolCount: Int): Int = when (label) {
        "鹰" -> 6
        "龙" -> 6
        "大王", "小王" -> deckCount
        "王" -> configuredJokerPoolCount
        else -> deckCount * 4
    }

    private fun toneFor(phase: WindowsPokerOverlayPhase): WindowsPokerOverlayTone = when (phase) {
        WindowsPokerOverlayPhase.GAMING -> WindowsPokerOverlayTone.LIVE
        WindowsPokerOverlayPhase.WAITING_FOR_GAME,
        WindowsPokerOverlayPhase.HIDDEN -> WindowsPokerOverlayTone.WAITING
        WindowsPokerOverlayPhase.SCREEN_BLOCKED -> WindowsPokerOverlayTone.WARNING
        WindowsPokerOverlayPhase.RESTART_REQUIRED -> WindowsPokerOverlayTone.ERROR
    }

    private fun statusFor(phase: WindowsPokerOverlayPhase): String = when (phase) {
        WindowsPokerOverlayPhase.GAMING -> "识别中"
        WindowsPokerOverlayPhase.WAITING_FOR_GAME -> "等待开局"
        WindowsPokerOverlayPhase.HIDDEN -> "未开启"
        WindowsPokerOverlayPhase.SCREEN_BLOCKED -> "画面受阻"
        WindowsPokerOverlayPhase.RESTART_REQUIRED -> "记牌已停止"
    }

    /**
     * Starts each label at its configured or default count, subtracts cards played by seats
     * without a reveal, the player's own initial hand and all revealed cards, and then adds some
     * cards back for one game name.
     */
    private fun calculateRemaining(
        summary: Map<String, Any?>,
        labels: List<String>,
        playerCount: Int,
        deckCount: Int,
        gameName: String,
        initialCardCounts: Map<String, Int>?,
        unifiedJokers: Boolean,
    ): Map<String, Int> {
        val configuredCounts = initialCardCounts?.let { normalizeCountMap(it, unifiedJokers) }
        val configuredJokerCount = configuredJokerPoolCount(initialCardCounts, deckCount)
        // Only labels in the list get an entry; configured counts for other labels are ignored,
        // and subtract/add never create new keys.
        val remaining = labels.associateWith { label ->
            configuredCounts?.get(label) ?: defaultCardCount(label, deckCount, configuredJokerCount)
        }.toMutableMap()
        val playedCards = nestedCardMap(summary["playedCards"], unifiedJokers)
        // Reveal keys are uppercased, DEALER is dropped, and so is any seat absent from the layout
        // for this playerCount. If the key is missing, the reveals fall back to
        // oppositeInitShowCards under OPPOSITE. A non-map value gives an empty map.
        val showCards = summary["initialShowCardsByPosition"]
            ?.let { value ->
                (value as? Map<*, *>)
                    ?.entries
                    ?.associate { (key, cards) -> key.toString().uppercase() to stringList(cards, unifiedJokers) }
                    .orEmpty()
                    .filterKeys { position -> position != "DEALER" && positions(playerCount).any { it.first == position } }
            }
            ?: mapOf("OPPOSITE" to stringList(summary["oppositeInitShowCards"], unifiedJokers))
        // DEALER plays are skipped because the DEALER's cards come off through playerInitHands
        // below. A seat with a reveal is skipped because its cards come off through the revealed
        // list instead.
        playedCards.forEach { (position, hands) ->
            if (position == "DEALER") return@forEach
            val reveal = showCards[position].orEmpty()
            if (reveal.isNotEmpty()) return@forEach
            subtract(remaining, hands.flatten())
        }
        subtract(remaining, stringList(summary["playerInitHands"], unifiedJokers))
        subtract(remaining, showCards.values.flatten())

        // The name test ignores spaces and case, so a name containing "打 大A" also matches.
        if (gameName.replace(" ", "").uppercase().contains("打大A")) {
            add(remaining, stringList(summary["daDaACardsToRestore"], unifiedJokers))
            add(remaining, stringList(summary["dealerEatenDanziCards"], unifiedJokers))
        }
        return remaining
    }

    /**
     * count sums the cards over all hands of a seat; detail joins hands with · and cards by short
     * label, e.g. [["3","3"],["大王"]] gives "33·大".
     */
    private fun buildRecords(playedCards: Any?, playerCount: Int, unifiedJokers: Boolean): List<WindowsPokerOverlayRecord> {
        val cardsByPosition = nestedCardMap(playedCards, unifiedJokers)
        return positions(playerCount).map { (position, label) ->
            val hands = cardsByPosition[position].orEmpty()
            WindowsPokerOverlayRecord(
                position = position,
                label = label,
                count = hands.sumOf { it.size },
                detail = hands.joinToString("·") { hand -> hand.joinToString("") { shortCardLabel(it, unifiedJokers) } },
            )
        }
    }

    /**
     * Only the 2- and 3-player layouts include DEALER; any count other than 2, 3, 5 or 6 uses the
     * same three seats as 4.
     */
    private fun positions(playerCount: Int): List<Pair<String, String>> = when (playerCount) {
        2 -> listOf("DEALER" to "我", "OPPOSITE" to "对")
        3 -> listOf("PREVIOUS" to "上", "DEALER" to "我", "NEXT" to "下")
        4 -> listOf("PREVIOUS" to "上", "OPPOSITE" to "对", "NEXT" to "下")
        5 -> listOf("LEFT2" to "左▲", "LEFT1" to "左▼", "RIGHT2" to "右▲", "RIGHT1" to "右▼")
        6 -> listOf("LEFT2" to "左▲", "LEFT1" to "左▼", "OPPOSITE" to "对", "RIGHT2" to "右▲", "RIGHT1" to "右▼")
        else -> listOf("PREVIOUS" to "上", "OPPOSITE" to "对", "NEXT" to "下")
    }

    /**
     * Positions are uppercased; a non-list hands value becomes an empty list, non-list hand
     * entries are dropped, and null cards are dropped.
     */
    private fun nestedCardMap(value: Any?, unifiedJokers: Boolean = false): Map<String, List<List<String>>> = (value as? Map<*, *>)
        ?.entries
        ?.associate { (position, hands) ->
            position.toString().uppercase() to ((hands as? List<*>)
                ?.mapNotNull { hand ->
                    (hand as? List<*>)?.mapNotNull { it?.toString()?.let { label -> normalizeCardLabel(label, unifiedJokers) } }
                }
                ?: emptyList())
        }
        .orEmpty()

    private fun stringList(value: Any?, unifiedJokers: Boolean = false): List<String> = (value as? List<*>)
        ?.mapNotNull { it?.toString()?.let { card -> normalizeCardLabel(card, unifiedJokers) } }
        ?: emptyList()

    /**
     * Entries whose count is not a Number are skipped, and labels that normalize to the same key
     * are summed.
     */
    private fun intMap(value: Any?, unifiedJokers: Boolean = false): Map<String, Int> = (value as? Map<*, *>)
        ?.entries
        ?.fold(mutableMapOf<String, Int>()) { counts, (label, count) ->
            val number = count as? Number ?: return@fold counts
            val normalized = normalizeCardLabel(label.toString(), unifiedJokers)
            counts[normalized] = (counts[normalized] ?: 0) + number.toInt()
            counts
        }
        .orEmpty()

    /**
     * Accepts true, any nonzero number, or the strings "true" (any case) and "1"; everything else,
     * including null, is false.
     */
    private fun booleanValue(value: Any?): Boolean = when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value.equals("true", ignoreCase = true) || value == "1"
        else -> false
    }

    /**
     * Labels missing from the map are ignored, and counts may go negative; the clamp happens in
     * buildCards.
     */
    private fun subtract(counts: MutableMap<String, Int>, cards: Iterable<String>) {
        cards.forEach { label -> counts[label]?.let { counts[label] = it - 1 } }
    }

    private fun add(counts: MutableMap<String, Int>, cards: Iterable<String>) {
        cards.forEach { label -> counts[label]?.let { counts[label] = it + 1 } }
    }

    /**
     * Trims and uppercases first, so " d " and "大" both become 大王; with unifiedJokers, any joker
     * form then becomes 王.
     */
    private fun normalizeCardLabel(raw: String, unifiedJokers: Boolean = false): String {
        val normalized = when (raw.trim().uppercase()) {
            "D", "大" -> "大王"
            "X", "小" -> "小王"
            "L" -> "龙"
            "E" -> "鹰"
            else -> raw.trim().uppercase()
        }
        return if (unifiedJokers && (normalized == "大王" || normalized == "小王" || normalized == "王")) "王" else normalized
    }

    /**
     * Only the joker names are shortened; every other label is shown as it is.
     */
    private fun shortCardLabel(label: String, unifiedJokers: Boolean = false): String = when {
        unifiedJokers && label == "王" -> "王"
        label == "大王" -> "大"
        label == "小王" -> "小"
        else -> label
    }

    private fun normalizeCountMap(counts: Map<String, Int>, unifiedJokers: Boolean): Map<String, Int> = counts
        .entries
        .fold(mutableMapOf<String, Int>()) { normalized, (label, count) ->
            val key = normalizeCardLabel(label, unifiedJokers)
            normalized[key] = (normalized[key] ?: 0) + count
            normalized
        }

    /**
     * If either 大王 or 小王 is configured, the pool is their sum with the missing one counted as 0,
     * e.g. {"D":1} gives 1. Otherwise the pool is 2 per deck.
     */
    private fun configuredJokerPoolCount(initialCardCounts: Map<String, Int>?, deckCount: Int): Int {
        val normalized = initialCardCounts?.let { normalizeCountMap(it, unifiedJokers = false) }.orEmpty()
        return if (normalized.containsKey("大王") || normalized.containsKey("小王")) {
            (normalized["大王"] ?: 0) + (normalized["小王"] ?: 0)
        } else {
            deckCount * 2
        }
    }
}
