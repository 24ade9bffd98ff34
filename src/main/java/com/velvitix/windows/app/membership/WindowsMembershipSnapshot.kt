/*
 * Pairs a user's membership state with its source and resolution time.
 */
package com.velvitix.windows.app.membership

data class WindowsMembershipSnapshot(
    val userId: String,
    val state: WindowsMembershipState,
    val source: WindowsMembershipSource,
    val refreshedAtMs: Long,
)
