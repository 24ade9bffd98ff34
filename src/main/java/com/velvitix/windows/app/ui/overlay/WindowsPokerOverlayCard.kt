/*
 * Describes one card rank's remaining count and derives a display tone from it; the tone is
 * recomputed on every read, so it always follows the current count.
 */
package com.velvitix.windows.app.ui.overlay

data class WindowsPokerOverlayCard(
    val id: String,
    val label: String,
    val count: Int,
    val maxCount: Int,
) {
    val tone: WindowsPokerOverlayCardTone
        get() {
            if (count <= 0) return WindowsPokerOverlayCardTone.DEPLETED
            // Jokers count as a bomb from two cards, every other rank from four.
            val bombThreshold = if (
                id == "大王" ||
                id == "小王" ||
                id == "王" ||
                label == "大" ||
                label == "小" ||
                label == "王"
            ) {
                2
            } else {
                4
            }
            // Reaching the threshold is enough: a count of 4 for an ordinary rank, or 2 for a
            // joker, gives BOMB, while 3 or 1 stays NORMAL.
            return if (count >= bombThreshold) {
                WindowsPokerOverlayCardTone.BOMB
            } else {
                WindowsPokerOverlayCardTone.NORMAL
            }
        }
}
