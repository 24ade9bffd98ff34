/*
 * Turns a membership state into an entitlement summary string. An Active state gives its
 * lowercased tier name followed by ":active", and every other state gives null.
 */
package com.velvitix.windows.app.host

import com.velvitix.windows.app.membership.WindowsMembershipState

object WindowsSubscriptionRecognitionMapper {

    fun toEntitlementSummary(state: WindowsMembershipState): String? =
        when (state) {
            is WindowsMembershipState.Active -> "${state.tier.name.lowercase()}:active"
            else -> null
        }
}
