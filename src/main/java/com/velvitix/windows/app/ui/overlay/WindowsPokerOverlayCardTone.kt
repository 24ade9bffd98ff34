/*
 * Lists the three tones that WindowsPokerOverlayCard.tone chooses between by remaining count.
 */
package com.velvitix.windows.app.ui.overlay

enum class WindowsPokerOverlayCardTone {
    NORMAL,
    BOMB,
    DEPLETED,
}
