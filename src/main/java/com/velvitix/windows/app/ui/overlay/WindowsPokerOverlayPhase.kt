/*
 * Names five overlay states; no constant carries any extra data.
 */
package com.velvitix.windows.app.ui.overlay

enum class WindowsPokerOverlayPhase {
    HIDDEN,
    WAITING_FOR_GAME,
    GAMING,
    SCREEN_BLOCKED,
    RESTART_REQUIRED
}
