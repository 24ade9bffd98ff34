/*
 * Bundles the inputs a recording start check needs: game platform, player count, chosen capture
 * window, login, membership and config availability.
 */
package com.velvitix.windows.app.ui.controller

import com.velvitix.windows.app.membership.WindowsMembershipState

data class WindowsRecordingStartRequest(
    val gamePlatform: String,
    val selectedPlayerCount: Int,
    val selectedCaptureWindowId: String?,
    val isLoggedIn: Boolean,
    val membership: WindowsMembershipState,
    val configAvailable: Boolean,
)
