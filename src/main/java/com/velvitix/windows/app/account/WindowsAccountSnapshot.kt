/*
 * Bundles identity, membership state and membership sync status into one value, which restore,
 * refresh and logout return.
 */
package com.velvitix.windows.app.account

import com.velvitix.windows.app.membership.WindowsMembershipState
import com.velvitix.windows.app.membership.WindowsMembershipSyncState

data class WindowsAccountSnapshot(
    val identity: WindowsAccountIdentity,
    val membership: WindowsMembershipState,
    val membershipSyncState: WindowsMembershipSyncState
)
