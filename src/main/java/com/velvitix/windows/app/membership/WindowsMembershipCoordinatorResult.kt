/*
 * Pairs a membership state with a sync state, plus an optional snapshot that defaults to null.
 */
package com.velvitix.windows.app.membership

data class WindowsMembershipCoordinatorResult(
    val membership: WindowsMembershipState,
    val syncState: WindowsMembershipSyncState,
    val snapshot: WindowsMembershipSnapshot? = null,
)
