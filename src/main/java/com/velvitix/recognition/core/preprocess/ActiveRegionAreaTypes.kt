/*
 * Fixed string identifiers for active-region area types, plus a set that groups the shown-card
 * areas around the table.
 */
package com.velvitix.recognition.core.preprocess

object ActiveRegionAreaTypes {
    const val DEALER_HAND = "dealer_hand"
    const val OPPOSITE_SHOW_CARD = "opposite_show_card"
    const val PREVIOUS_SHOW_CARD = "previous_show_card"
    const val NEXT_SHOW_CARD = "next_show_card"
    const val LEFT1_SHOW_CARD = "left1_show_card"
    const val LEFT2_SHOW_CARD = "left2_show_card"
    const val RIGHT1_SHOW_CARD = "right1_show_card"
    const val RIGHT2_SHOW_CARD = "right2_show_card"

    /**
     * Holds all seven show-card constants; DEALER_HAND is the only constant left out.
     */
    val SHOWCARD_TYPES = setOf(
        OPPOSITE_SHOW_CARD,
        PREVIOUS_SHOW_CARD,
        NEXT_SHOW_CARD,
        LEFT1_SHOW_CARD,
        LEFT2_SHOW_CARD,
        RIGHT1_SHOW_CARD,
        RIGHT2_SHOW_CARD,
    )
}
