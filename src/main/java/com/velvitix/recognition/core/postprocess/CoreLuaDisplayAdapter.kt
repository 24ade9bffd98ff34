/*
 * Turns a display table decoded from Lua, made of maps and lists of Any?, into a DisplayPayload.
 * toDisplayPayload reads each known key through asLuaList or asLuaMap, which accept an empty table
 * in either shape. Card strings pass through normalizeCardLabel, or through parsePokerCardLabel
 * where a PokerCardLabel is needed. Entries of the wrong type are dropped one by one, so a bad
 * entry never fails the whole payload.
 */
package com.velvitix.recognition.core.postprocess

import com.velvitix.recognition.core.card.PlayerPosition
import com.velvitix.recognition.core.card.PokerCardLabel
import java.util.Locale

object CoreLuaDisplayAdapter {
    fun toDisplayPayload(display: Map<String, Any?>?): DisplayPayload? {
        // A null table gives no payload at all, rather than a payload with every field empty.
        display ?: return null

        // Entries whose key is not a known PlayerPosition are skipped, and so are entries whose
        // value is not a list of hands.
        val playedCards = asLuaMap(display["played_cards"])?.mapNotNull { (positionValue, handsValue) ->
            val position = PlayerPosition.fromValue(positionValue) ?: return@mapNotNull null
            val hands = asLuaList(handsValue) ?: return@mapNotNull null
            // Each hand must itself be a list, and any non-string cards inside it are discarded,
            // so {"1": [["x", 5]]} yields one hand holding only the small joker's display name.
            position to hands.mapNotNull { handValue ->
                asLuaList(handValue)?.mapNotNull { it as? String }?.map(::normalizeCardLabel)
            }
        }?.toMap()

        val playerInitHands = asLuaList(display["player_init_hands"])
            ?.mapNotNull { it as? String }
            ?.map(::normalizeCardLabel)

        val oppositeInitShowCards = asLuaList(display["opposite_show_cards"])
            ?.mapNotNull { it as? String }
            ?.map(::normalizeCardLabel)

        // Unlike the string lists above, these are resolved to PokerCardLabel, and labels that
        // match no card are dropped.
        val teammateHandCards = asLuaList(display["teammate_hand_cards"])
            ?.mapNotNull { (it as? String)?.let(::parsePokerCardLabel) }

        val initialShowCardsByPosition = asLuaMap(display["initial_show_cards_by_position"])
            ?.mapNotNull { (positionValue, labelsValue) ->
                val position = PlayerPosition.fromValue(positionValue) ?: return@mapNotNull null
                // The dealer's entry is ignored even when present.
                if (position == PlayerPosition.DEALER) return@mapNotNull null
                val labels = asLuaList(labelsValue)
                    ?.mapNotNull { it as? String }
                    ?.map(::normalizeCardLabel)
                    ?: return@mapNotNull null
                position to labels
            }
            ?.toMap()

        // Counts are truncated to Int, so 2.7 becomes 2, and entries with non-numeric values are
        // dropped.
        val remainingCards = asLuaMap(display["remaining_cards"])?.mapNotNull { (cardLabel, value) ->
            (value as? Number)?.let { number -> normalizeCardLabel(cardLabel) to number.toInt() }
        }?.toMap()

        val daDaACardsToRestore = parseCountedCardList(display["da_da_a_cards_to_restore"])
        val dealerEatenDanziCards = parseCountedCardList(display["dealer_eaten_danzi_cards"])

        val availableCardLabels = asLuaList(display["available_card_labels"])
            ?.mapNotNull { it as? String }
            ?.map(::normalizeCardLabel)

        // The clear flags are true whenever the matching key is missing or not a table, which
        // separates "no override" from an empty override.
        return DisplayPayload(
            playedCards = playedCards,
            playerInitHands = playerInitHands,
            oppositeInitShowCards = oppositeInitShowCards,
            teammateHandCards = teammateHandCards,
            remainingCardsOverride = remainingCards,
            clearRemainingCardsOverride = remainingCards == null,
            screenRecordBlocked = display["screen_blocked"] as? Boolean,
            daDaACardsToRestore = daDaACardsToRestore,
            dealerEatenDanziCards = dealerEatenDanziCards,
            availableCardLabelsOverride = availableCardLabels,
            clearAvailableCardLabelsOverride = availableCardLabels == null,
            initialShowCardsByPosition = initialShowCardsByPosition,
        )
    }

    /**
     * Expands a label-to-count table into repeated cards, so {"A": 2} becomes [A, A]; a zero or
     * negative count adds nothing.
     */
    private fun parseCountedCardList(value: Any?): List<PokerCardLabel> {
        val cardCounts = asLuaMap(value) ?: return emptyList()
        return cardCounts.mapNotNull { (cardLabel, rawCount) ->
            val card = parsePokerCardLabel(cardLabel) ?: return@mapNotNull null
            val count = (rawCount as? Number)?.toInt() ?: return@mapNotNull null
            List(count.coerceAtLeast(0)) { card }
        }.flatten()
    }

    // An empty Lua table may arrive as either an empty map or an empty list.
    private fun asLuaList(value: Any?): List<*>? = when (value) {
        is List<*> -> value
        is Map<*, *> -> if (value.isEmpty()) emptyList<Any>() else null
        else -> null
    }

    /**
     * Any map is cast as-is without checking its keys or values, while a non-empty list is
     * rejected.
     */
    private fun asLuaMap(value: Any?): Map<String, Any>? = when (value) {
        is Map<*, *> -> @Suppress("UNCHECKED_CAST") (value as Map<String, Any>)
        is List<*> -> if (value.isEmpty()) emptyMap() else null
        else -> null
    }

    /**
     * Tries the display name first, then the lowercase value form.
     */
    private fun parsePokerCardLabel(raw: String): PokerCardLabel? =
        PokerCardLabel.fromDisplayName(normalizeCardLabel(raw))
            ?: PokerCardLabel.fromValue(normalizeCardLabel(raw).lowercase(Locale.ROOT))

    /**
     * Only the single-letter aliases are rewritten after trimming and upper-casing, so " x " maps
     * to the small joker; every other input is returned unchanged.
     */
    private fun normalizeCardLabel(raw: String): String = when (raw.trim().uppercase(Locale.ROOT)) {
        "X" -> PokerCardLabel.JOKER_SMALL.displayName
        "D" -> PokerCardLabel.JOKER_BIG.displayName
        "L" -> PokerCardLabel.DRAGON.displayName
        "E" -> PokerCardLabel.EAGLE.displayName
        else -> raw
    }
}
