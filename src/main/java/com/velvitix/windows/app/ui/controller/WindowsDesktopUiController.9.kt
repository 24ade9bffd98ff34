package com.velvitix.windows.app.ui.controller

import androidx.compose.runtime.internal.StabilityInferred
import com.velvitix.windows.app.account.WindowsAccountIdentity
import com.velvitix.windows.app.account.WindowsAccountSnapshot
import com.velvitix.windows.app.membership.WindowsMembershipRefreshReason
import com.velvitix.windows.app.membership.WindowsMembershipState
import com.velvitix.windows.app.membership.WindowsMembershipSyncState
import com.velvitix.windows.app.membership.WindowsMembershipTier
import com.velvitix.windows.app.runtime.WindowsCaptureWindowListPort
import com.velvitix.windows.app.runtime.WindowsCaptureWindowOption
import com.velvitix.windows.app.runtime.WindowsCaptureWindowPreviewListPort
import com.velvitix.windows.app.runtime.WindowsLiveRecognitionStartRequest
import com.velvitix.windows.app.ui.state.WindowsCaptureWindowBoundsUiState
import com.velvitix.windows.app.ui.state.WindowsCaptureWindowUiState
import com.velvitix.windows.app.ui.state.WindowsDesktopUiState
import com.velvitix.windows.app.ui.state.WindowsMembershipStatusLine
import com.velvitix.windows.app.ui.state.WindowsProfileUiState
import com.velvitix.windows.app.ui.state.WindowsTopBarState
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Controller that drives the desktop window state: promotion binding, account and
// membership labels, and capture window lists.
// Members used here but declared elsewhere in this class:
//   refreshAccount, refreshPromotion, captureWindowErrorMessage, CaptureWindowState

@StabilityInferred(parameters = 0)
class WindowsDesktopUiController(
    private val captureWindowListPort: WindowsCaptureWindowListPort,
    private val clockMs: () -> Long,
) {

    private suspend fun applyPromotionBindSuccess(current: WindowsDesktopUiState,): WindowsDesktopUiState {
        // Input, error and flags are reset before refreshPromotion runs, and the account refresh
        // then runs on the refreshed promotion state.
        val afterBind = current.copy(
                promotionState = current.promotionState.copy(
                    bindCodeInput = "",
                    isBound = false,
                    bindErrorMessage = null,
                    rewardClaimed = false,
                ),
        )
        val afterRefresh = refreshPromotion(afterBind)
        val afterAccount = applyAccountSnapshot(
            afterRefresh,
            refreshAccount(WindowsMembershipRefreshReason.FOREGROUND),
        )
        // The message is set after both refreshes, so it is always on the returned state whatever
        // they leave in bindMessage.
        return afterAccount.copy(
                promotionState = afterAccount.promotionState.copy(
                    bindMessage = "绑定成功，已领取 1 天 SVIP",
                ),
        )
    }

    fun applyAccountSnapshot(current: WindowsDesktopUiState, snapshot: WindowsAccountSnapshot,): WindowsDesktopUiState {
        // A logged-out user always sees "无会员", whatever membership the snapshot carries.
        val membershipLabel = if (snapshot.identity.isLoggedIn) {
            membershipLabel(snapshot.membership)
        } else {
            "无会员"
        }
        // Contacting service is offered only to logged-in users with no membership or an expired
        // one.
        val canContactService = snapshot.identity.isLoggedIn &&
            (snapshot.membership is WindowsMembershipState.None ||
                snapshot.membership is WindowsMembershipState.Expired)
        return current.copy(
            aiRecordState = current.aiRecordState.copy(
                isLoggedIn = snapshot.identity.isLoggedIn,
                membershipLabel = membershipLabel,
            ),
            profileState = WindowsProfileUiState(
                displayName = snapshot.identity.userId ?: "未登录",
                userId = snapshot.identity.userId,
                phoneMasked = snapshot.identity.phoneMasked,
                isLoggedIn = snapshot.identity.isLoggedIn,
                membershipLabel = membershipLabel,
                expiryLabel = expiryLabel(snapshot.membership),
                membershipLines = if (snapshot.identity.isLoggedIn) {
                    // Status lines are built only when logged in, but expiryLabel above is
                    // computed either way.
                    membershipStatusLines(snapshot.membership)
                } else {
                    emptyList()
                },
                canContactService = canContactService,
            ),
            topBarState = WindowsTopBarState(membershipLabel = membershipLabel),
            membershipState = snapshot.membership,
        )
    }

    private fun membershipLabel(membership: WindowsMembershipState): String = when (membership) {
            WindowsMembershipState.Unknown -> "会员状态待验证"
            WindowsMembershipState.None -> "无会员"
            is WindowsMembershipState.Active -> "${membership.tier.label()}"
            is WindowsMembershipState.Expired -> "${membership.tier.label()}已过期"
        }

    private fun expiryLabel(membership: WindowsMembershipState): String? {
        val expireAtMs = when (membership) {
            is WindowsMembershipState.Active -> membership.expireAtMs
            is WindowsMembershipState.Expired -> membership.expireAtMs
            WindowsMembershipState.Unknown,
            WindowsMembershipState.None -> null
        }
        return expireAtMs?.let {
            // Date only, in the system zone. LocalDate.toString gives ISO form, such as 2030-01-31
            // for any time that day.
            Instant.ofEpochMilli(it)
                .atZone(ZoneId.systemDefault())
                .toLocalDate()
                .toString()
        }
    }

    private fun membershipStatusLines(membership: WindowsMembershipState): List<WindowsMembershipStatusLine> {
        val now = clockMs()
        val vipExpire =
            when (membership) {
                is WindowsMembershipState.Active -> membership.vipExpireAtMs
                is WindowsMembershipState.Expired -> membership.vipExpireAtMs
                WindowsMembershipState.Unknown,
                WindowsMembershipState.None,
                -> null
            }
        val svipExpire =
            when (membership) {
                is WindowsMembershipState.Active -> membership.svipExpireAtMs
                is WindowsMembershipState.Expired -> membership.svipExpireAtMs
                WindowsMembershipState.Unknown,
                WindowsMembershipState.None,
                -> null
            }
        // Only expiry times still in the future count as valid.
        val validVip = vipExpire?.takeIf { it > now }
        // Strict comparison, so an expiry exactly equal to now counts as past.
        val validSvip = svipExpire?.takeIf { it > now }
        // With both tiers still valid, SVIP comes first and each line names its tier. A single
        // valid tier gives one line with no tier name.
        if (validVip != null && validSvip != null) {
            return listOf(
                WindowsMembershipStatusLine("SVIP ${formatMembershipTime(validSvip)} 到期"),
                WindowsMembershipStatusLine("VIP ${formatMembershipTime(validVip)} 到期"),
            )
        }
        validSvip?.let {
            return listOf(WindowsMembershipStatusLine("${formatMembershipTime(it)} 到期"))
        }
        validVip?.let {
            return listOf(WindowsMembershipStatusLine("${formatMembershipTime(it)} 到期"))
        }
        // Reached only when neither tier time is still in the future. An Active state here shows
        // expireAtMs without comparing it to now, and gives no lines when that is null.
        return when (membership) {
            is WindowsMembershipState.Expired -> {
                // Whole days, rounded down and never negative if the clock is behind the expiry:
                // 36 hours past gives 1.
                val days = Duration.ofMillis((now - membership.expireAtMs).coerceAtLeast(0L)).toDays()
                listOf(
                    WindowsMembershipStatusLine(
                        text = "${membership.tier.label()}已过期${days}天",
                        isWarning = true,
                    ),
                )
            }
            WindowsMembershipState.Unknown ->
                listOf(WindowsMembershipStatusLine("会员状态待验证"))
            WindowsMembershipState.None ->
                listOf(WindowsMembershipStatusLine("未开通"))
            is WindowsMembershipState.Active -> {
                membership.expireAtMs?.let { expire ->
                    listOf(WindowsMembershipStatusLine("${formatMembershipTime(expire)} 到期"))
                } ?: emptyList()
            }
        }
    }

    /**
     * Minute precision in the system zone, such as "2030-01-31 08:05".
     */
    private fun formatMembershipTime(epochMs: Long): String =
        MEMBERSHIP_TIME_FORMATTER.format(
            Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()),
        )

    private fun WindowsMembershipTier.label(): String =
        when (this) {
            WindowsMembershipTier.VIP -> "VIP"
            WindowsMembershipTier.SVIP -> "SVIP"
        }

    /**
     * A logged-out snapshot has Unknown membership and an IDLE sync state, not None.
     */
    private fun loggedOutSnapshot(): WindowsAccountSnapshot =
        WindowsAccountSnapshot(
            identity = WindowsAccountIdentity(
                userId = null,
                phoneMasked = null,
                isLoggedIn = false,
            ),
            membership = WindowsMembershipState.Unknown,
            membershipSyncState = WindowsMembershipSyncState.IDLE,
        )

    private fun loadCaptureWindows(preferredWindowId: String?, includePreviews: Boolean): CaptureWindowState {
        var errorMessage: String? = null
        val windows = try {
            // Previews come only from a port that also implements the preview interface. Otherwise
            // the plain list is used even when includePreviews is true.
            val options =
                if (includePreviews && captureWindowListPort is WindowsCaptureWindowPreviewListPort) {
                    captureWindowListPort.listCaptureWindowsWithPreviews()
                } else {
                    captureWindowListPort.listCaptureWindows()
                }
            options.map { it.toUiState() }
        } catch (error: RuntimeException) {
            errorMessage = captureWindowErrorMessage(error)
            // With an empty list, a preferred id can never match and resolves to null.
            emptyList()
        }
        // Keep the preferred window only if it is still in the list.
        val resolvedPreferredWindowId = preferredWindowId
            ?.takeIf { preferred -> windows.any { window -> window.id == preferred } }
        return CaptureWindowState(
            windows,
            resolvedPreferredWindowId,
            errorMessage,
        )
    }

    private fun WindowsCaptureWindowOption.toUiState(): WindowsCaptureWindowUiState {
        return WindowsCaptureWindowUiState(
            id = id,
            displayName = displayName,
            title = title,
            processName = processName,
            previewPngBytes = thumbnail?.pngBytes,
            boundsUiState = bounds?.let { bounds ->
                WindowsCaptureWindowBoundsUiState(
                    left = bounds.left,
                    top = bounds.top,
                    width = bounds.width,
                    height = bounds.height,
                )
            },
        )
    }

    /**
     * The request takes the effective game mode and capture offsets, not the raw selections.
     */
    private fun WindowsDesktopUiState.toLiveRecognitionStartRequest(attemptId: String = ""): WindowsLiveRecognitionStartRequest {
        return WindowsLiveRecognitionStartRequest(
            windowId = selectedCaptureWindowId,
            attemptId = attemptId,
            gamePlatform = aiRecordState.selectedGamePlatform,
            gameMode = aiRecordState.effectiveGameMode,
            playerCount = aiRecordState.selectedPlayerCount,
            deckCount = aiRecordState.selectedDeckCount,
            playMode = aiRecordState.selectedPlayMode,
            subMode = aiRecordState.selectedSubMode,
            customModeName = aiRecordState.customModeName,
            cardConfigJson = aiRecordState.cardConfigJson,
            captureOffsets = aiRecordState.pokerOverlayPreferences.effectiveCaptureOffsets,
        )
    }

    private companion object {
        /**
         * DateTimeFormatter is immutable, so one shared instance serves every call.
         */
        private val MEMBERSHIP_TIME_FORMATTER: DateTimeFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
    }
}
