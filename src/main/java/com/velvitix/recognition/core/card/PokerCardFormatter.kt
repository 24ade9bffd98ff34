/*
 * Turns card lists into space-separated display text, and a play history into one numbered line
 * per round.
 */
package com.velvitix.recognition.core.card

object PokerCardFormatter {

    fun formatCards(cards: List<PokerCardLabel>): String {
        return cards.joinToString(" ") { it.displayName }
    }

    fun formatCardsWithColor(cards: List<PokerCardWithColor>): String {
        return cards.joinToString(" ") { it.getDisplayName() }
    }

    fun formatPlayHistory(history: List<List<PokerCardLabel>>): String {
        // Index 0 prints as round 1, and rounds are joined with newlines.
        return history.mapIndexed { index, cards ->
            "第${index + 1}轮: [${formatCards(cards)}]"
        }.joinToString("\n")
    }
}
