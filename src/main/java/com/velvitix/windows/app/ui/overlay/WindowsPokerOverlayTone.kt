/*
 * The four tones a presentation carries alongside its phase.
 */
package com.velvitix.windows.app.ui.overlay

enum class WindowsPokerOverlayTone {
    LIVE,
    WAITING,
    WARNING,
    ERROR,
}
