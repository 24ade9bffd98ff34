package com.velvitix.recognition.core.postprocess

import com.velvitix.recognition.core.card.PlayerPosition
import com.velvitix.recognition.core.card.PokerCardLabel

/**
 * 显示效果结果载体。
 */
data class DisplayPayload(
    val playedCards: Map<PlayerPosition, List<List<String>>>? = null,
    val playerInitHands: List<String>? = null,
    val oppositeInitShowCards: List<String>? = null,
    val teammateHandCards: List<PokerCardLabel>? = null,
    val remainingCardsOverride: Map<String, Int>? = null,
    val clearRemainingCardsOverride: Boolean = false,
    val screenRecordBlocked: Boolean? = null,
    val daDaACardsToRestore: List<PokerCardLabel>? = null,
    val dealerEatenDanziCards: List<PokerCardLabel>? = null,
    val availableCardLabelsOverride: List<String>? = null,
    val clearAvailableCardLabelsOverride: Boolean = false,
    val initialShowCardsByPosition: Map<PlayerPosition, List<String>>? = null
)
