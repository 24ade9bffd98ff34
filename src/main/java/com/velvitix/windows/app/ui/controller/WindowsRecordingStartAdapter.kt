/*
 * Turns a recording start request into a single start result, checking the game platform first,
 * then the entitlement policy, then config availability and the chosen capture window.
 */
package com.velvitix.windows.app.ui.controller

import com.velvitix.windows.app.membership.WindowsEntitlementPolicy
import com.velvitix.windows.app.membership.WindowsEntitlementResult

class WindowsRecordingStartAdapter(
    private val entitlementPolicy: WindowsEntitlementPolicy = WindowsEntitlementPolicy(),
) {
    fun evaluate(request: WindowsRecordingStartRequest): WindowsRecordingStartResult {
        // A blank platform is reported before any login or membership problem.
        if (request.gamePlatform.isBlank()) {
            return WindowsRecordingStartResult.MISSING_GAME_PLATFORM
        }

        // Every non-READY entitlement result passes through as the same-named start result; with
        // no else branch, each entitlement value needs its own arm here.
        return when (entitlementPolicy.evaluate(request.isLoggedIn, request.membership, request.selectedPlayerCount)) {
            // Config is checked before the window, so when both are missing the result is
            // CONFIG_UNAVAILABLE.
            WindowsEntitlementResult.READY -> when {
                !request.configAvailable -> WindowsRecordingStartResult.CONFIG_UNAVAILABLE
                request.selectedCaptureWindowId.isNullOrBlank() -> WindowsRecordingStartResult.WINDOW_NOT_SELECTED
                else -> WindowsRecordingStartResult.READY
            }
            WindowsEntitlementResult.NEED_LOGIN -> WindowsRecordingStartResult.NEED_LOGIN
            WindowsEntitlementResult.NEED_VIP -> WindowsRecordingStartResult.NEED_VIP
            WindowsEntitlementResult.NEED_SVIP -> WindowsRecordingStartResult.NEED_SVIP
            WindowsEntitlementResult.MEMBERSHIP_EXPIRED -> WindowsRecordingStartResult.MEMBERSHIP_EXPIRED
            WindowsEntitlementResult.MEMBERSHIP_UNVERIFIED -> WindowsRecordingStartResult.MEMBERSHIP_UNVERIFIED
            WindowsEntitlementResult.PLAYER_COUNT_UNSUPPORTED -> WindowsRecordingStartResult.PLAYER_COUNT_UNSUPPORTED
        }
    }
}
