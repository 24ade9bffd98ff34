/*
 * Coordinates sign-in, membership refresh and sign-out by combining the auth gateway, the
 * persisted session store and the membership coordinator into one account snapshot of identity
 * plus membership. Login saves the returned session, applies the login subscription, refreshes
 * membership and only then runs the success hook. After each suspending step the store is read
 * again, so a session that ended or changed meanwhile yields a snapshot of the current store
 * instead of stale data. Every logged-out result carries Unknown membership with IDLE sync.
 */
package com.velvitix.windows.app.account

import com.velvitix.windows.app.membership.WindowsMembershipCoordinator
import com.velvitix.windows.app.membership.WindowsMembershipCoordinatorResult
import com.velvitix.windows.app.membership.WindowsMembershipRefreshReason
import com.velvitix.windows.app.membership.WindowsMembershipState
import com.velvitix.windows.app.membership.WindowsMembershipSyncState
import com.velvitix.windows.app.network.WindowsNetworkResultCategory
import com.velvitix.windows.app.network.auth.WindowsAuthGateway
import com.velvitix.windows.app.network.auth.WindowsAuthOperationResult
import com.velvitix.windows.app.session.WindowsSessionState
import com.velvitix.windows.app.session.WindowsSessionStore
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class WindowsAccountCoordinator(
    private val auth: WindowsAuthGateway,
    private val sessionStore: WindowsSessionStore,
    private val membershipCoordinator: WindowsMembershipCoordinator,
    private val onLoginSuccess: suspend () -> Unit = {},
) : WindowsAccountCoordinatorPort {
    // Does not suspend and makes no network call: it rebuilds the snapshot from the stored session
    // and the membership coordinator's restored state, passing an empty id when userId is null.
    override fun restore(): WindowsAccountSnapshot {
        val session = sessionStore.load()
        if (!session.isLoggedIn) return loggedOut()
        return snapshot(session, membershipCoordinator.restore(session.userId.orEmpty()))
    }

    override suspend fun sendSmsCode(phone: String): WindowsAccountOperationResult = auth.sendSmsCode(phone).toAccountResult()

    override suspend fun login(phone: String, code: String): WindowsAccountOperationResult {
        val result = auth.smsLogin(phone, code)
        val session = result.session
        // On failure, on a missing session or on a session not marked logged in, the mapped result
        // is returned and neither the store nor membership is touched.
        if (!result.isSuccess || session == null || !session.isLoggedIn) {
            return result.toAccountResult()
        }
        sessionStore.save(session)
        membershipCoordinator.applyLogin(session.userId.orEmpty(), result.subscription)
        val membership = membershipCoordinator.refresh(session, WindowsMembershipRefreshReason.LOGIN)
        // The store is read again because the refresh suspended. If a logout or another login
        // replaced the session meanwhile, the success hook is skipped.
        val current = sessionStore.load()
        if (current.isLoggedIn && current.userId == session.userId) {
            onLoginSuccess()
        }
        return WindowsAccountOperationResult(
            isSuccess = true,
            snapshot = currentSnapshotAfter(session, membership),
        )
    }

    override suspend fun refresh(reason: WindowsMembershipRefreshReason): WindowsAccountSnapshot {
        val session = sessionStore.load()
        if (!session.isLoggedIn) return loggedOut()
        val membership = membershipCoordinator.refresh(session, reason)
        return currentSnapshotAfter(session, membership)
    }

    override suspend fun logout(): WindowsAccountSnapshot = coroutineScope {
        val session = sessionStore.load()
        // The remote logout starts right away; its failure does not stop the local sign-out.
        val remoteLogout = async(start = CoroutineStart.UNDISPATCHED) {
            runCatching { auth.logoutRemote() }
        }
        // The clear is keyed to the session read at the start of logout, not to whatever the store
        // holds by now.
        sessionStore.clearIfCurrent(session)
        session.userId?.let(membershipCoordinator::clear)
        // The remote call is awaited only after local state is cleared. Its exceptions are caught
        // by runCatching and discarded, so logout still ends with a logged-out snapshot.
        remoteLogout.await()
        loggedOut()
    }

    override fun reconcileInvalidatedSession(userId: String?): WindowsAccountSnapshot {
        // If a session is stored again, for example after a fresh login, the stored state is
        // restored and membership is left alone. Otherwise membership is cleared only for a
        // non-blank id.
        if (sessionStore.load().isLoggedIn) return restore()
        userId?.takeIf(String::isNotBlank)?.let(membershipCoordinator::clear)
        return loggedOut()
    }

    private fun snapshot(
        session: WindowsSessionState,
        membership: WindowsMembershipCoordinatorResult,
    ) = WindowsAccountSnapshot(
        identity = WindowsAccountIdentity(
            userId = session.userId,
            phoneMasked = session.phoneMasked,
            isLoggedIn = session.isLoggedIn,
        ),
        membership = membership.membership,
        membershipSyncState = membership.syncState,
    )

    // Covers three cases. No stored login gives a logged-out snapshot. A stored session that is no
    // longer the expected one gets its own restored membership. Otherwise the freshly computed
    // membership is used.
    private fun currentSnapshotAfter(
        expectedSession: WindowsSessionState,
        membership: WindowsMembershipCoordinatorResult,
    ): WindowsAccountSnapshot {
        val current = sessionStore.load()
        if (!current.isLoggedIn) return loggedOut()
        if (!sessionStore.isCurrent(expectedSession)) {
            return snapshot(current, membershipCoordinator.restore(current.userId.orEmpty()))
        }
        return snapshot(current, membership)
    }

    private fun loggedOut(): WindowsAccountSnapshot = WindowsAccountSnapshot(
        identity = WindowsAccountIdentity(null, null, false),
        membership = WindowsMembershipState.Unknown,
        membershipSyncState = WindowsMembershipSyncState.IDLE,
    )

    private fun WindowsAuthOperationResult.toAccountResult() = WindowsAccountOperationResult(
        isSuccess = isSuccess,
        error = if (isSuccess) {
            null
        } else {
            // A failed result whose category is SUCCESS maps to UNKNOWN.
            when (category) {
                WindowsNetworkResultCategory.AUTH -> WindowsAccountErrorKind.UNAUTHORIZED
                WindowsNetworkResultCategory.TRANSPORT -> WindowsAccountErrorKind.NETWORK_UNAVAILABLE
                WindowsNetworkResultCategory.PROTOCOL -> WindowsAccountErrorKind.PROTOCOL_ERROR
                WindowsNetworkResultCategory.BUSINESS -> {
                    // Business errors are classified by keywords in the server message (English or Chinese).
                    val message = message
                    val normalized = message.lowercase()
                    // The order of checks decides the outcome. "Code sent too frequently" maps to
                    // SEND_TOO_FREQUENT and "code expired" maps to EXPIRED_CODE, because both
                    // match before the generic "code" check. Only the English keywords are matched
                    // case-insensitively.
                    when {
                        normalized.contains("frequent") || message.contains("频繁") -> WindowsAccountErrorKind.SEND_TOO_FREQUENT
                        normalized.contains("expired") || message.contains("过期") -> WindowsAccountErrorKind.EXPIRED_CODE
                        normalized.contains("code") || message.contains("验证码") -> WindowsAccountErrorKind.INVALID_CODE
                        else -> WindowsAccountErrorKind.BUSINESS_REJECTED
                    }
                }
                WindowsNetworkResultCategory.SUCCESS -> WindowsAccountErrorKind.UNKNOWN
            }
        },
    )
}
