/*
 * Enumerates the four sync states that membership code can report.
 */
package com.velvitix.windows.app.membership

enum class WindowsMembershipSyncState {
    IDLE,
    REFRESHING,
    FRESH,
    STALE,
}
