/*
 * Checks WindowsEntitlementPolicy.evaluate over a table of (membership, player count, logged in)
 * rows. A logged-out user gets NEED_LOGIN even with SVIP, and 1 or 7 players are unsupported even
 * for SVIP. An unknown or expired membership gets its own result. With no membership, 3 players
 * need VIP and 4 need SVIP; VIP covers 3 players but not 4, and SVIP covers 6.
 */
package com.velvitix.windows.app.membership

import kotlin.test.Test
import kotlin.test.assertEquals

class WindowsEntitlementPolicyTest {
    private val vip = WindowsMembershipState.Active(WindowsMembershipTier.VIP, "vip_month", 2L)
    private val svip = WindowsMembershipState.Active(WindowsMembershipTier.SVIP, "svip_month", 2L)
    private val expired = WindowsMembershipState.Expired(WindowsMembershipTier.SVIP, null, 1L)

    @Test
    fun `only an active membership whose tier covers the player count is ready`() {
        val table = listOf(
            Triple(svip, 4, false) to WindowsEntitlementResult.NEED_LOGIN,
            Triple(svip, 1, true) to WindowsEntitlementResult.PLAYER_COUNT_UNSUPPORTED,
            Triple(svip, 7, true) to WindowsEntitlementResult.PLAYER_COUNT_UNSUPPORTED,
            Triple(WindowsMembershipState.Unknown, 2, true) to WindowsEntitlementResult.MEMBERSHIP_UNVERIFIED,
            Triple(expired, 2, true) to WindowsEntitlementResult.MEMBERSHIP_EXPIRED,
            Triple(WindowsMembershipState.None, 3, true) to WindowsEntitlementResult.NEED_VIP,
            Triple(WindowsMembershipState.None, 4, true) to WindowsEntitlementResult.NEED_SVIP,
            Triple(vip, 3, true) to WindowsEntitlementResult.READY,
            Triple(vip, 4, true) to WindowsEntitlementResult.NEED_SVIP,
            Triple(svip, 6, true) to WindowsEntitlementResult.READY,
        )
        for ((input, expected) in table) {
            val (membership, players, loggedIn) = input
            // The row is passed as the assertion message, so a failure names its input.
            assertEquals(expected, WindowsEntitlementPolicy().evaluate(loggedIn, membership, players), "$input")
        }
    }
}
