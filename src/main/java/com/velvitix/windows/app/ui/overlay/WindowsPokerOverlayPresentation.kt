/*
 * Holds what the poker overlay shows in one frame: phase, tone, labels, remaining card counts and
 * record rows. From these it derives whether game data and reset are available, and builds a flat
 * diagnostic map.
 */
package com.velvitix.windows.app.ui.overlay

data class WindowsPokerOverlayPresentation(
    val phase: WindowsPokerOverlayPhase,
    val tone: WindowsPokerOverlayTone,
    val gameLabel: String,
    val statusLabel: String,
    val cards: List<WindowsPokerOverlayCard>,
    val records: List<WindowsPokerOverlayRecord>,
    val blockedMessage: String = "当前画面不可记牌",
    val retainsGameData: Boolean = false,
) {
    /**
     * Game data shows while gaming, and also on a blocked screen when retainsGameData is set, so
     * the last counts can stay visible; reset follows the same rule.
     */
    val showsGameData: Boolean
        get() = phase == WindowsPokerOverlayPhase.GAMING ||
            (phase == WindowsPokerOverlayPhase.SCREEN_BLOCKED && retainsGameData)

    val canReset: Boolean
        get() = showsGameData

    /**
     * Card counts are keyed by id, so a duplicate id keeps only its last count; every record row
     * is marked visible.
     */
    fun diagnosticSnapshot(): Map<String, Any?> {
        return mapOf(
            "source" to "windows_overlay_presentation",
            "remainingCards" to cards.associate { it.id to it.count },
            "gridColumns" to cards.map { card ->
                mapOf(
                    "id" to card.id,
                    "headerText" to card.label,
                    "valueText" to card.count.toString(),
                )
            },
            "recordRows" to records.map { record ->
                mapOf(
                    "id" to record.position,
                    "label" to record.label,
                    "count" to record.count,
                    "detail" to record.detail,
                    "isVisible" to true,
                )
            },
        )
    }
}
