/*
 * Turns recording state, hand detection and screen blocking into an overlay phase, with checks in
 * priority order.
 */
package com.velvitix.windows.app.ui.overlay

import com.velvitix.windows.app.ui.state.WindowsRecordingState

object WindowsPokerOverlayStateMachine {
    fun resolve(
        recordingState: WindowsRecordingState,
        hasInitialHand: Boolean,
        screenRecordBlocked: Boolean,
    ): WindowsPokerOverlayPhase {
        // Failure comes first, and any state other than running hides the overlay. So the blocked
        // and hand checks only apply while recording runs.
        if (recordingState == WindowsRecordingState.FAILED) return WindowsPokerOverlayPhase.RESTART_REQUIRED
        if (recordingState != WindowsRecordingState.RUNNING) return WindowsPokerOverlayPhase.HIDDEN
        if (screenRecordBlocked) return WindowsPokerOverlayPhase.SCREEN_BLOCKED
        return if (hasInitialHand) WindowsPokerOverlayPhase.GAMING else WindowsPokerOverlayPhase.WAITING_FOR_GAME
    }
}
