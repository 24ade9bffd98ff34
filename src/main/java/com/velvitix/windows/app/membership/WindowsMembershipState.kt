/*
 * Models membership outcomes: Unknown when the resolver can't classify the data, None when no tier
 * expiry exists, Active and Expired carrying tier, plan and per-tier expiries. Expired always has
 * an expiry, while Active may not.
 */
package com.velvitix.windows.app.membership

sealed interface WindowsMembershipState {
    data object Unknown : WindowsMembershipState
    data object None : WindowsMembershipState

    data class Active(
        val tier: WindowsMembershipTier,
        val planCode: String?,
        val expireAtMs: Long?,
        val vipExpireAtMs: Long? = null,
        val svipExpireAtMs: Long? = null,
    ) : WindowsMembershipState

    data class Expired(
        val tier: WindowsMembershipTier,
        val planCode: String?,
        val expireAtMs: Long,
        val vipExpireAtMs: Long? = null,
        val svipExpireAtMs: Long? = null,
    ) : WindowsMembershipState
}
