package com.velvitix.windows.app.membership

/**
 * The recording gate. Only an Active membership, which comes from the server, whose tier supports
 * the player count gives READY; every other state is refused.
 */
class WindowsEntitlementPolicy {
    fun evaluate(isLoggedIn: Boolean, membership: WindowsMembershipState, playerCount: Int): WindowsEntitlementResult = when {
        !isLoggedIn -> WindowsEntitlementResult.NEED_LOGIN
        !WindowsMembershipTier.SVIP.supportsPlayerCount(playerCount) -> WindowsEntitlementResult.PLAYER_COUNT_UNSUPPORTED
        else -> when (membership) {
            WindowsMembershipState.Unknown -> WindowsEntitlementResult.MEMBERSHIP_UNVERIFIED
            is WindowsMembershipState.Expired -> WindowsEntitlementResult.MEMBERSHIP_EXPIRED
            WindowsMembershipState.None -> requiredTier(playerCount)
            is WindowsMembershipState.Active ->
                if (membership.tier.supportsPlayerCount(playerCount)) WindowsEntitlementResult.READY else requiredTier(playerCount)
        }
    }

    private fun requiredTier(playerCount: Int): WindowsEntitlementResult =
        if (WindowsMembershipTier.VIP.supportsPlayerCount(playerCount)) WindowsEntitlementResult.NEED_VIP
        else WindowsEntitlementResult.NEED_SVIP
}
