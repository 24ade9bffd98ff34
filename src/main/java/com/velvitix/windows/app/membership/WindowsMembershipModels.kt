/*
 * Gives each tier an inclusive player-count range and checks counts against it. For example, 4
 * passes for SVIP (2..6) but fails for VIP (2..3).
 */
package com.velvitix.windows.app.membership

val WindowsMembershipTier.supportedPlayerCounts: IntRange
    get() = when (this) {
        WindowsMembershipTier.VIP -> 2..3
        WindowsMembershipTier.SVIP -> 2..6
    }

fun WindowsMembershipTier.supportsPlayerCount(playerCount: Int): Boolean {
    val supported = supportedPlayerCounts
    return playerCount in supported
}
