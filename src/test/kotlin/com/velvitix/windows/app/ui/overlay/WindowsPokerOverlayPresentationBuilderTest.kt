/*
 * Feeds WindowsPokerOverlayPresentationBuilder a recording state and a summary map for a 3-player,
 * one-deck game. It checks the phase, tone, messages, remaining card counts and play records that
 * the overlay would show. The recording state takes precedence: FAILED forces a restart phase
 * whatever the summary holds. The summary decides between waiting, gaming and blocked.
 */
package com.velvitix.windows.app.ui.overlay

import com.velvitix.windows.app.ui.state.WindowsRecordingState
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class WindowsPokerOverlayPresentationBuilderTest {
    /**
     * The snapshot holds the player's own hand plus the cards each seat has played. It uses a
     * lowercase seat key, "previous", which the records report as PREVIOUS.
     */
    private val snapshot = mapOf(
        "playerInitHands" to listOf("3", "3", "4", "A", "2", "D"),
        "playedCards" to mapOf("previous" to listOf(listOf("5", "5"), listOf("K")), "NEXT" to listOf(listOf("X"))),
    )

    /**
     * The game label is padded so that the first test can show it comes back trimmed.
     */
    private fun build(state: WindowsRecordingState, summary: Map<String, Any?>) =
        WindowsPokerOverlayPresentationBuilder.build(state, summary, playerCount = 3, deckCount = 1, gameLabel = " 斗地主 ", gameName = "JJ", gameMode = "斗地主默认")

    @Test
    fun `a recognised hand gives remaining counts and play records`() {
        val presentation = build(WindowsRecordingState.RUNNING, snapshot)
        assertEquals(WindowsPokerOverlayPhase.GAMING, presentation.phase)
        assertEquals("斗地主", presentation.gameLabel)
        val counts = presentation.cards.associate { it.id to it.count }
        // Remaining counts are the four per rank, or one per joker, minus the player's own hand
        // and every played card. For example, 3 gives 4 - 2 = 2, 5 gives 4 - 2 = 2, and the small
        // joker, played by NEXT as X, gives 1 - 1 = 0.
        assertEquals(mapOf("大王" to 0, "小王" to 0, "2" to 3, "A" to 3, "K" to 3, "5" to 2, "4" to 3, "3" to 2, "Q" to 4), counts.filterKeys { it in setOf("大王", "小王", "2", "A", "K", "5", "4", "3", "Q") })
        assertEquals(WindowsPokerOverlayCard("大王", "大", 0, 1), presentation.cards.first { it.id == "大王" })
        // Each record lists the seat, its short label, the number of cards played and the plays
        // joined by a middle dot. The player's own seat appears with nothing played.
        assertEquals(
            listOf(WindowsPokerOverlayRecord("PREVIOUS", "上", 3, "55·K"), WindowsPokerOverlayRecord("DEALER", "我", 0, ""), WindowsPokerOverlayRecord("NEXT", "下", 1, "小")),
            presentation.records,
        )
        assertTrue(presentation.canReset)
    }

    @Test
    fun `a blocked screen keeps the last hand only once one was recognised`() {
        // The block reason WINDOW_OCCLUDED selects its own message. The recognised hand's cards
        // are kept unchanged while blocked.
        val blocked = build(WindowsRecordingState.RUNNING, snapshot + mapOf("screenRecordBlocked" to "true", "screenRecordBlockReason" to "WINDOW_OCCLUDED"))
        assertEquals(WindowsPokerOverlayPhase.SCREEN_BLOCKED, blocked.phase)
        assertEquals(WindowsPokerOverlayTone.WARNING, blocked.tone)
        assertEquals("游戏窗口被遮挡，请移开其他窗口", blocked.blockedMessage)
        assertTrue(blocked.retainsGameData && blocked.showsGameData)
        assertEquals(build(WindowsRecordingState.RUNNING, snapshot).cards, blocked.cards)

        // Both the string "true" and the number 1 count as blocked. With no reason and no hand,
        // the generic message shows and no game data is shown.
        val blockedBeforeHand = build(WindowsRecordingState.RUNNING, mapOf("screenRecordBlocked" to 1))
        assertEquals("当前画面不可记牌", blockedBeforeHand.blockedMessage)
        assertFalse(blockedBeforeHand.showsGameData)
        assertTrue(blockedBeforeHand.cards.isEmpty())
    }

    @Test
    fun `no hand yet waits for a game and a failed run asks for a restart`() {
        val waiting = build(WindowsRecordingState.RUNNING, emptyMap())
        assertEquals(listOf(WindowsPokerOverlayPhase.WAITING_FOR_GAME, WindowsPokerOverlayTone.WAITING), listOf(waiting.phase, waiting.tone))
        assertEquals("等待开局", waiting.statusLabel)
        assertTrue(waiting.cards.isEmpty() && waiting.records.isEmpty() && !waiting.canReset)

        // FAILED overrides a full snapshot, so the game data is hidden.
        val failed = build(WindowsRecordingState.FAILED, snapshot)
        assertEquals(listOf(WindowsPokerOverlayPhase.RESTART_REQUIRED, WindowsPokerOverlayTone.ERROR), listOf(failed.phase, failed.tone))
        assertEquals("记牌已停止", failed.statusLabel)
        assertFalse(failed.showsGameData)
    }
}
