/*
 * Decides once per frame whether dealer hand scanning is forced, carrying a hold counter between
 * calls. evaluate applies the mode gate first, then looks for white components that touch a play
 * area. A hit refills the counter, while a miss or null input drains it by one. evaluate and reset
 * are both synchronized on the instance, so concurrent callers update the counter one at a time.
 */
package com.velvitix.recognition.core.preprocess

/**
 * 手牌快扫门禁。
 *
 * 只有四人掼蛋同时成立时才允许使用手牌快扫；其余情况不强制手牌扫描。
 * 白色连通域连接到出牌区后，会在之后的若干帧内继续保持快扫。
 */
class HandConnectedFastScanPolicy(
    private val holdFrames: Int = DEFAULT_HOLD_FRAMES,
) {
    /**
     * Result of one evaluate call. The connection lists are filled only on a direct hit, and
     * remainingHoldFrames is the counter after this frame.
     */
    data class Decision(
        val forceDealerHandScan: Boolean,
        val reason: String,
        val connectedAreaTypes: List<String> = emptyList(),
        val connectedComponentIds: List<String> = emptyList(),
        val connectedComponentCount: Int = 0,
        val remainingHoldFrames: Int = 0,
    )

    private var remainingHoldFrames = 0

    @Synchronized
    fun evaluate(
        whiteConnections: WhiteComponentConnectionFrame?,
        gameMode: String,
        playerCount: Int,
    ): Decision {
        if (!isFourPlayerGuandan(gameMode, playerCount)) {
            // Leaving the mode drops any pending hold, so returning to it starts with no
            // carried-over frames.
            reset()
            return Decision(forceDealerHandScan = false, reason = REASON_NOT_FOUR_PLAYER_GUANDAN)
        }
        // Null input is treated like no connection, so it still uses up one hold frame.
        if (whiteConnections == null) {
            return noConnectionDecision(REASON_NO_CONNECTION_INPUT)
        }

        // The linked set removes duplicate area types and keeps first-seen order. Component ids
        // are added once for each matching component.
        val connectedAreaTypes = linkedSetOf<String>()
        val connectedComponentIds = mutableListOf<String>()
        whiteConnections.components.forEach { component ->
            val hitAreaTypes = component.connectedAreaTypes.filter { it in PLAY_AREA_TYPES }
            if (hitAreaTypes.isNotEmpty()) {
                connectedComponentIds += component.componentId
                connectedAreaTypes += hitAreaTypes
            }
        }
        if (connectedComponentIds.isNotEmpty()) {
            // A hit refills the counter instead of decrementing it. With the default 2, the next
            // two unconnected frames return hold with 1 then 0, and the third returns false. A
            // negative holdFrames gives no hold.
            remainingHoldFrames = holdFrames.coerceAtLeast(0)
            return Decision(
                forceDealerHandScan = true,
                reason = REASON_CONNECTED,
                connectedAreaTypes = connectedAreaTypes.toList(),
                connectedComponentIds = connectedComponentIds,
                connectedComponentCount = connectedComponentIds.size,
                remainingHoldFrames = remainingHoldFrames,
            )
        }
        if (remainingHoldFrames > 0) {
            remainingHoldFrames -= 1
            return Decision(
                forceDealerHandScan = true,
                reason = REASON_HOLD,
                remainingHoldFrames = remainingHoldFrames,
            )
        }
        return Decision(forceDealerHandScan = false, reason = REASON_NO_CONNECTION)
    }

    @Synchronized
    fun reset() {
        remainingHoldFrames = 0
    }

    private fun noConnectionDecision(reason: String): Decision {
        if (remainingHoldFrames > 0) {
            remainingHoldFrames -= 1
            return Decision(
                forceDealerHandScan = true,
                reason = REASON_HOLD,
                remainingHoldFrames = remainingHoldFrames,
            )
        }
        return Decision(forceDealerHandScan = false, reason = reason)
    }

    private fun isFourPlayerGuandan(gameMode: String, playerCount: Int): Boolean {
        // Needs exactly four players and a mode name that merely contains the term, so longer mode
        // names also pass.
        return playerCount == 4 && gameMode.contains("掼蛋")
    }

    companion object {
        private const val DEFAULT_HOLD_FRAMES = 2

        const val REASON_CONNECTED = "hand_connected_to_play_area"
        const val REASON_NO_CONNECTION = "no_hand_play_area_connection"
        const val REASON_HOLD = "hand_connected_hold"
        const val REASON_NOT_FOUR_PLAYER_GUANDAN = "not_four_player_guandan"
        const val REASON_NO_CONNECTION_INPUT = "no_white_component_connection_input"

        val PLAY_AREA_TYPES = setOf("previous", "next", "opposite")
    }
}
