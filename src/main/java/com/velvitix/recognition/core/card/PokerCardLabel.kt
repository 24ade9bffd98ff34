/*
 * Lists the card ranks known to recognition, each with a display name and a short key, with
 * lookups from either string and a looser match on full card names. displayOrder ranks them from
 * highest to lowest, which differs from declaration order: the two jokers swap places and ACE
 * moves up beside TWO.
 */
package com.velvitix.recognition.core.card

enum class PokerCardLabel(
    val displayName: String,
    val value: String
) {
    DRAGON("龙", "dragon"),
    EAGLE("鹰", "eagle"),
    JOKER_SMALL("小王", "x"),
    JOKER_BIG("大王", "d"),
    TWO("2", "two"),
    THREE("3", "three"),
    FOUR("4", "four"),
    FIVE("5", "five"),
    SIX("6", "six"),
    SEVEN("7", "seven"),
    EIGHT("8", "eight"),
    NINE("9", "nine"),
    TEN("10", "ten"),
    JACK("J", "j"),
    QUEEN("Q", "q"),
    KING("K", "k"),
    ACE("A", "a");

    companion object {
        // Ordered from highest to lowest for display
        private val DISPLAY_ORDER = listOf(
            DRAGON, EAGLE, JOKER_BIG, JOKER_SMALL, TWO, ACE, KING, QUEEN,
            JACK, TEN, NINE, EIGHT, SEVEN, SIX, FIVE, FOUR, THREE
        )

        /**
         * Returns the same shared list on every call.
         */
        fun displayOrder(): List<PokerCardLabel> = DISPLAY_ORDER

        fun fromDisplayName(name: String): PokerCardLabel? {
            return PokerCardLabel.values().find { it.displayName == name }
        }

        fun fromValue(value: String): PokerCardLabel? {
            return PokerCardLabel.values().find { it.value == value }
        }

        /**
         * The first matching branch wins, so order matters: "L" alone also means DRAGON, and "红10"
         * reaches TEN only because it contains no earlier checked character. Returns null when
         * nothing matches.
         */
        fun fromFullName(fullName: String): PokerCardLabel? {
            return when {
                fullName.contains("龙") || fullName == "L" -> DRAGON
                fullName.contains("鹰") -> EAGLE
                fullName.contains("小王") -> JOKER_SMALL
                fullName.contains("大王") -> JOKER_BIG
                fullName.contains("A") -> ACE
                fullName.contains("2") -> TWO
                fullName.contains("3") -> THREE
                fullName.contains("4") -> FOUR
                fullName.contains("5") -> FIVE
                fullName.contains("6") -> SIX
                fullName.contains("7") -> SEVEN
                fullName.contains("8") -> EIGHT
                fullName.contains("9") -> NINE
                fullName.contains("10") -> TEN
                fullName.contains("J") -> JACK
                fullName.contains("Q") -> QUEEN
                fullName.contains("K") -> KING
                else -> null
            }
        }
    }
}
