/*
 * Keeps each user's membership snapshot in step with the subscription service: it restores the
 * snapshot from the store, sets it from a login response, or refreshes it over the network for a
 * session. refresh builds a key from user, token, last login time and a per-user generation
 * counter, and callers with an equal key share one lazily started job. refreshOnce fetches the
 * subscription and, on an unauthorized reply, refreshes the token once and retries. On startup
 * with an expired token it refreshes the token before the first fetch. applyLogin, clear and a
 * successful unauthorized clear each bump the generation under generationLock, so a refresh
 * started earlier fails its currency checks and cannot save or clear afterwards.
 */
package com.velvitix.windows.app.membership

import com.velvitix.windows.app.network.auth.WindowsAuthOperationResult
import com.velvitix.windows.app.network.subscription.WindowsSubscriptionFetchResult
import com.velvitix.windows.app.network.subscription.WindowsUserSubscription
import com.velvitix.windows.app.session.WindowsSessionState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The two session callbacks let the coordinator check and clear the active session without owning
 * it; clockMs and diagnostics default to wall-clock time and a no-op.
 */
class WindowsMembershipCoordinator(
    private val resolver: WindowsMembershipResolver,
    private val store: WindowsMembershipStore,
    private val subscriptionFetch: WindowsSubscriptionFetchPort,
    private val tokenRefresh: WindowsTokenRefreshPort,
    private val clearSessionIfCurrent: (WindowsSessionState) -> Boolean,
    private val isCurrentSession: (WindowsSessionState) -> Boolean,
    private val clockMs: () -> Long = { System.currentTimeMillis() },
    private val diagnostics: (String, Map<String, String>) -> Unit = { _, _ -> },
) {
    // Data-class equality makes this the sharing rule for in-flight jobs: a different token, last
    // login time or generation gives a new key and a separate job.
    private data class RefreshKey(
        val userId: String,
        val token: String,
        val lastLoginAtMs: Long?,
        val generation: Long,
    ) {
        companion object {
            /**
             * Returns null when userId or token is null or blank; refresh turns that into an IDLE
             * Unknown result without starting any request.
             */
            fun from(session: WindowsSessionState, generation: Long): RefreshKey? {
                val userId = session.userId?.takeIf { it.isNotBlank() } ?: return null
                val token = session.token?.takeIf { it.isNotBlank() } ?: return null
                return RefreshKey(userId, token, session.lastLoginAtMs, generation)
            }
        }
    }

    // inFlightMutex is a suspending lock that guards only inFlight. generationLock is a plain
    // monitor that guards generations, and it also covers the store writes that must agree with
    // the generation check.
    private val inFlightMutex = Mutex()
    private val inFlight = mutableMapOf<RefreshKey, Deferred<WindowsMembershipCoordinatorResult>>()
    private val generationLock = Any()
    // A missing entry counts as 0, and each invalidation adds 1. For example, a user at 2 moves to
    // 3 after applyLogin, so a refresh keyed with 2 then fails isCurrentLocked.
    private val generations = mutableMapOf<String, Long>()

    // A blank userId skips the store and yields Unknown with no snapshot; the sync state is IDLE
    // because nothing is fetched here.
    fun restore(userId: String): WindowsMembershipCoordinatorResult =
        userId.takeIf { it.isNotBlank() }?.let { store.load(it) }.let { snapshot ->
            WindowsMembershipCoordinatorResult(
                membership = snapshot?.state ?: WindowsMembershipState.Unknown,
                syncState = WindowsMembershipSyncState.IDLE,
                snapshot = snapshot,
            )
        }

    suspend fun refresh(
        session: WindowsSessionState,
        reason: WindowsMembershipRefreshReason,
    ): WindowsMembershipCoordinatorResult = coroutineScope {
        // The generation is read under generationLock, so the key records the count at the moment
        // this call began.
        val key = synchronized(generationLock) {
            val userId = session.userId?.takeIf { it.isNotBlank() } ?: return@synchronized null
            RefreshKey.from(session, generations[userId] ?: 0L)
        } ?: return@coroutineScope unknown(WindowsMembershipSyncState.IDLE)
        // Concurrent refreshes for the same key share one in-flight request.
        val pending = inFlightMutex.withLock {
            // A new job runs on Dispatchers.Default as a child of this caller's coroutineScope,
            // and LAZY start means it begins at the first await below; later callers that find the
            // key reuse the same Deferred.
            inFlight[key] ?: async(
                context = Dispatchers.Default,
                start = CoroutineStart.LAZY,
            ) {
                // refreshOnce receives the generation captured in the key, so every later currency
                // check compares against the value from keying time.
                refreshOnce(session, reason, key.generation)
            }.also { inFlight[key] = it }
        }
        try {
            // await returns the shared result or rethrows the job's exception or cancellation; the
            // finally block runs in every case.
            pending.await()
        } finally {
            // The entry is removed only after the job has finished or been cancelled, and only if
            // it is still this job. The identity check keeps a newer job under the same key in the
            // map.
            if (pending.isCompleted || pending.isCancelled) {
                // NonCancellable lets the cleanup acquire the mutex even while the awaiting
                // coroutine is being cancelled.
                withContext(NonCancellable) {
                    inFlightMutex.withLock {
                        if (inFlight[key] === pending) inFlight.remove(key)
                    }
                }
            }
        }
    }

    // With a subscription the resolver builds the snapshot; with null an Unknown snapshot is
    // stored, still stamped with the current time.
    fun applyLogin(userId: String, subscription: WindowsUserSubscription?): WindowsMembershipCoordinatorResult {
        val snapshot = subscription?.let {
            resolver.resolve(userId, it, WindowsMembershipSource.LOGIN_RESPONSE, clockMs())
        } ?: WindowsMembershipSnapshot(
            userId = userId,
            state = WindowsMembershipState.Unknown,
            source = WindowsMembershipSource.LOGIN_RESPONSE,
            refreshedAtMs = clockMs(),
        )
        // Bumping the generation and saving in one critical section means a refresh begun before
        // this login cannot later overwrite the login snapshot.
        synchronized(generationLock) {
            invalidateLocked(userId)
            store.save(snapshot)
        }
        return WindowsMembershipCoordinatorResult(
            membership = snapshot.state,
            syncState = WindowsMembershipSyncState.FRESH,
            snapshot = snapshot,
        )
    }

    // The generation bump stops any in-flight refresh for this user from re-saving or clearing
    // after this call.
    fun clear(userId: String) {
        synchronized(generationLock) {
            invalidateLocked(userId)
            store.clear(userId)
        }
    }

    // Returns FRESH after a successful fetch and STALE with the cached snapshot on failures that
    // are not unauthorized. It returns an IDLE Unknown result whenever the session or generation
    // is no longer current.
    private suspend fun refreshOnce(
        session: WindowsSessionState,
        reason: WindowsMembershipRefreshReason,
        generation: Long,
    ): WindowsMembershipCoordinatorResult {
        val userId = session.userId?.takeIf { it.isNotBlank() }
            ?: return unknown(WindowsMembershipSyncState.IDLE)
        if (!isCurrent(userId, session, generation)) return unknown(WindowsMembershipSyncState.IDLE)
        // The cache is read before any network call, and every STALE result below returns this
        // value.
        val cached = store.load(userId)
        val expiresAt = session.expiresAtMs
        // An already expired token is refreshed before the first fetch on startup.
        val initialSession =
            if (reason == WindowsMembershipRefreshReason.STARTUP && expiresAt != null && expiresAt <= clockMs()) {
                val refresh = refreshTokenSafely()
                if (!refresh.isSuccess) {
                    return if (refresh.isUnauthorized) clearUnauthorized(userId, session, generation)
                    else stale(cached)
                }
                // When the refresh succeeds without returning a session, the original session is
                // kept for the currency checks.
                val refreshed = refresh.session ?: session
                if (!isCurrent(userId, refreshed, generation)) return unknown(WindowsMembershipSyncState.IDLE)
                refreshed
            } else {
                session
            }
        // fetch takes no arguments, so the session here serves only the isCurrent checks.
        val first = fetchSafely()
        if (first is WindowsSubscriptionFetchResult.Success) {
            return applyRemote(userId, first.subscription, initialSession, generation)
        }
        val firstFailure = first as WindowsSubscriptionFetchResult.Failure
        // Only an unauthorized reply leads to a token refresh and retry; other failures keep the
        // cached snapshot.
        if (!firstFailure.isUnauthorized) return stale(cached)
        if (!isCurrent(userId, initialSession, generation)) return unknown(WindowsMembershipSyncState.IDLE)
        // This path refreshes the token at most once and fetches at most twice; a second
        // unauthorized reply clears the session instead of looping.
        val refresh = refreshTokenSafely()
        if (!refresh.isSuccess) {
            return if (refresh.isUnauthorized) clearUnauthorized(userId, initialSession, generation)
            else stale(cached)
        }
        val refreshed = refresh.session ?: initialSession
        if (!isCurrent(userId, refreshed, generation)) return unknown(WindowsMembershipSyncState.IDLE)
        val retry = fetchSafely()
        if (retry is WindowsSubscriptionFetchResult.Success) {
            return applyRemote(userId, retry.subscription, refreshed, generation)
        }
        val retryFailure = retry as WindowsSubscriptionFetchResult.Failure
        return if (retryFailure.isUnauthorized) clearUnauthorized(userId, refreshed, generation)
        else stale(cached)
    }

    private fun applyRemote(
        userId: String,
        subscription: WindowsUserSubscription,
        session: WindowsSessionState,
        generation: Long,
    ): WindowsMembershipCoordinatorResult {
        // Resolution runs outside the lock and only the check-and-save is locked, so a login or
        // clear that lands in between causes this result to be dropped.
        val snapshot = resolver.resolve(
            userId = userId,
            subscription = subscription,
            source = WindowsMembershipSource.REMOTE_REFRESH,
            nowMs = clockMs(),
        )
        synchronized(generationLock) {
            if (!isCurrentLocked(userId, session, generation)) {
                return unknown(WindowsMembershipSyncState.IDLE)
            }
            store.save(snapshot)
        }
        return WindowsMembershipCoordinatorResult(
            membership = snapshot.state,
            syncState = WindowsMembershipSyncState.FRESH,
            snapshot = snapshot,
        )
    }

    // CancellationException is rethrown first because it is itself a RuntimeException and would
    // otherwise be turned into a network failure.
    private suspend fun fetchSafely(): WindowsSubscriptionFetchResult =
        try {
            subscriptionFetch.fetch()
        } catch (e: CancellationException) {
            throw e
        } catch (e: RuntimeException) {
            WindowsSubscriptionFetchResult.Failure(
                httpCode = -1,
                businessCode = -1,
                message = "network failure",
            )
        }

    // Same pattern as fetchSafely: cancellation passes through and other runtime errors become an
    // unsuccessful result with -1 codes.
    private suspend fun refreshTokenSafely(): WindowsAuthOperationResult =
        try {
            tokenRefresh.refresh()
        } catch (e: CancellationException) {
            throw e
        } catch (e: RuntimeException) {
            WindowsAuthOperationResult(
                isSuccess = false,
                message = "network failure",
                httpCode = -1,
                businessCode = -1,
            )
        }

    // Diagnostics record only whether a cached snapshot existed; with no cache, membership falls
    // back to Unknown.
    private fun stale(cached: WindowsMembershipSnapshot?): WindowsMembershipCoordinatorResult {
        diagnostics(
            "windows_membership_refresh_stale",
            mapOf("cache_present" to (cached != null).toString()),
        )
        return WindowsMembershipCoordinatorResult(
            membership = cached?.state ?: WindowsMembershipState.Unknown,
            syncState = WindowsMembershipSyncState.STALE,
            snapshot = cached,
        )
    }

    private fun clearUnauthorized(
        userId: String,
        session: WindowsSessionState,
        generation: Long,
    ): WindowsMembershipCoordinatorResult {
        // The session is cleared only if both the generation and clearSessionIfCurrent agree. On
        // success, the generation bump stops other refreshes for this user.
        val cleared = synchronized(generationLock) {
            if (!isCurrentLocked(userId, session, generation)) return@synchronized false
            if (!clearSessionIfCurrent(session)) return@synchronized false
            invalidateLocked(userId)
            store.clear(userId)
            true
        }
        // The result is IDLE Unknown either way; only the diagnostics event shows that the session
        // was cleared.
        if (!cleared) return unknown(WindowsMembershipSyncState.IDLE)
        diagnostics("windows_membership_session_cleared", mapOf("reason" to "unauthorized"))
        return unknown(WindowsMembershipSyncState.IDLE)
    }

    private fun unknown(syncState: WindowsMembershipSyncState) = WindowsMembershipCoordinatorResult(
        membership = WindowsMembershipState.Unknown,
        syncState = syncState,
    )

    private fun isCurrent(
        userId: String,
        session: WindowsSessionState,
        expectedGeneration: Long,
    ): Boolean = synchronized(generationLock) {
        isCurrentLocked(userId, session, expectedGeneration)
    }

    // Read-only view of the counter; an absent user reads as 0.
    internal fun generation(userId: String): Long = synchronized(generationLock) {
        generations[userId] ?: 0L
    }

    private fun invalidate(userId: String) {
        synchronized(generationLock) {
            invalidateLocked(userId)
        }
    }

    // The caller must already hold generationLock.
    private fun isCurrentLocked(
        userId: String,
        session: WindowsSessionState,
        expectedGeneration: Long,
    ): Boolean = (generations[userId] ?: 0L) == expectedGeneration && isCurrentSession(session)

    private fun invalidateLocked(userId: String) {
        generations[userId] = (generations[userId] ?: 0L) + 1
    }
}
