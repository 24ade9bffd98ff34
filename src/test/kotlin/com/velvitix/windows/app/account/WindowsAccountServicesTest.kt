/*
 * Exercises the account, session, auth and membership services wired together over a
 * `MockWebServer`, an in-memory credential store and a temporary directory. The server answers
 * queued responses first in, first out, so each test enqueues responses in the exact order its
 * calls make requests. The session token is kept in the credential store under the user id, and
 * the session file on disk must not contain it. The tests cover SMS login, clearing on 401, token
 * renewal from a response header, membership refresh states with a single token refresh, and
 * cancellation of a refresh.
 */
package com.velvitix.windows.app.account

import com.velvitix.windows.app.credential.WindowsCredentialStore
import com.velvitix.windows.app.credential.WindowsCredentialTargets
import com.velvitix.windows.app.membership.WindowsMembershipCoordinator
import com.velvitix.windows.app.membership.WindowsMembershipRefreshReason
import com.velvitix.windows.app.membership.WindowsMembershipResolver
import com.velvitix.windows.app.membership.WindowsMembershipState
import com.velvitix.windows.app.membership.WindowsMembershipStore
import com.velvitix.windows.app.membership.WindowsMembershipSyncState
import com.velvitix.windows.app.membership.WindowsMembershipTier
import com.velvitix.windows.app.membership.WindowsSubscriptionFetchPort
import com.velvitix.windows.app.membership.WindowsTokenRefreshPort
import com.velvitix.windows.app.network.WindowsNetworkService
import com.velvitix.windows.app.network.auth.WindowsAuthApi
import com.velvitix.windows.app.network.auth.WindowsAuthRepository
import com.velvitix.windows.app.network.subscription.WindowsSubscriptionApi
import com.velvitix.windows.app.network.subscription.WindowsSubscriptionRepository
import com.velvitix.windows.app.session.WindowsSessionState
import com.velvitix.windows.app.session.WindowsSessionStore
import com.velvitix.windows.app.settings.WindowsRuntimeEnvironment
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.io.path.readText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

/** Test-only credential store kept in memory. */
private class MemoryCredentialStore : WindowsCredentialStore {
    /**
     * Keys are "service/account"; `delete` reports whether an entry was there.
     */
    val secrets = mutableMapOf<String, String>()
    override fun read(service: String, account: String) = secrets["$service/$account"]
    override fun write(service: String, account: String, secret: String) { secrets["$service/$account"] = secret }
    override fun delete(service: String, account: String) = secrets.remove("$service/$account") != null
}

class WindowsAccountServicesTest {
    /**
     * Started at construction, so each test instance gets its own server; `stop()` shuts it down.
     */
    private val server = MockWebServer().apply { start() }
    private val root = Files.createTempDirectory("account")
    private val credentials = MemoryCredentialStore()
    /**
     * The TEST environment makes the session file `session-test.json`, which the login test reads
     * to check that no token was written to it.
     */
    private val sessionStore = WindowsSessionStore(root, credentials, WindowsRuntimeEnvironment.TEST)

    // Wired as the app bootstrap wires it: a 401 clears the session holding that token, and a
    // renewed token replaces the stored one.
    private fun network(tokenProvider: () -> String? = { sessionStore.load().token }) = WindowsNetworkService(
        baseUrlProvider = { server.url("/").toString() },
        tokenProvider = tokenProvider,
        onSessionAnomaly = { _, token -> sessionStore.clearIfToken(token) },
        onTokenRenewed = sessionStore::replaceTokenIfCurrent,
    )
    /**
     * Login time is fixed at `LOGIN_AT` so stored session state is deterministic.
     */
    private val auth = WindowsAuthRepository(WindowsAuthApi(network()), sessionStore) { LOGIN_AT }
    private val membershipStore = WindowsMembershipStore(root, WindowsMembershipResolver()) { NOW }
    /**
     * The subscription fetch goes through its own `network()` sharing the session store, and a
     * token refresh goes through `auth`, so a renewed or cleared session is visible to both.
     */
    private val membership = WindowsMembershipCoordinator(
        resolver = WindowsMembershipResolver(),
        store = membershipStore,
        subscriptionFetch = WindowsSubscriptionFetchPort(WindowsSubscriptionRepository(WindowsSubscriptionApi(network()))::fetchSubscription),
        tokenRefresh = WindowsTokenRefreshPort(auth::refreshToken),
        clearSessionIfCurrent = sessionStore::clearIfCurrent,
        isCurrentSession = sessionStore::isCurrent,
        clockMs = { NOW },
    )
    private val account = WindowsAccountCoordinator(auth, sessionStore, membership)

    @AfterTest
    fun stop() = server.shutdown()

    /**
     * The default envelope code 200000 marks a successful call. A `renewedToken` is sent back as
     * an Authorization header to trigger the token-renewal callback.
     */
    private fun respond(data: String, code: Int = 200000, http: Int = 200, renewedToken: String? = null) = server.enqueue(
        MockResponse().setResponseCode(http).setBody("""{"code":$code,"message":"ok","data":$data}""")
            .apply { renewedToken?.let { setHeader("Authorization", "Bearer $it") } },
    )

    /**
     * The user id 42 becomes the credential account "session:42".
     */
    private fun loginData(token: String) =
        """{"is_new_user":false,"token":"$token","user":{"id":42,"username":"u","phone":"13812345678","avatarUrl":"","bio":"","isActive":true,"claimAgreed":true},"subscription":null}"""

    @Test
    fun `sms login keeps the token in the credential store only and a 401 clears the session`() = runBlocking {
        respond("""{"message":"sent"}""")
        assertTrue(account.sendSmsCode("13812345678").isSuccess)
        assertTrue(server.takeRequest().body.readUtf8().contains("\"phone_number\":\"13812345678\""))

        respond(loginData("t1"))
        // Login fetches membership after authenticating, so the second queued response answers the
        // subscription request.
        respond(ACTIVE_SVIP)
        val login = account.login("13812345678", "123456")
        assertTrue(login.isSuccess)
        // The first 3 and last 4 digits are kept: 13812345678 becomes 138****5678.
        assertEquals("138****5678", login.snapshot?.identity?.phoneMasked)
        assertEquals(WindowsMembershipTier.SVIP, (login.snapshot?.membership as WindowsMembershipState.Active).tier)
        // The token is the only secret stored, under the session key for user 42.
        assertEquals(mapOf("${WindowsCredentialTargets.SERVICE}/session:42" to "t1"), credentials.secrets)
        assertFalse(root.resolve("session-test.json").readText().contains("t1"))
        assertEquals("t1", sessionStore.load().token)

        server.enqueue(MockResponse().setResponseCode(401))
        // The 401 reaches `onSessionAnomaly` with the token the call used, and `clearIfToken`
        // removes the session along with its credential.
        assertTrue(auth.logoutRemote().isUnauthorized)
        assertFalse(sessionStore.load().isLoggedIn)
        assertTrue(credentials.secrets.isEmpty())
    }

    @Test
    fun `a renewed token replaces the stored one only while the old one is current`() = runBlocking<Unit> {
        sessionStore.save(WindowsSessionState(token = "t1", userId = "42", lastLoginAtMs = LOGIN_AT))
        respond(ACTIVE_SVIP, renewedToken = "t2")
        // t1 is still current, so the renewal header replaces it with t2.
        WindowsSubscriptionApi(network()).getSubscription()
        assertEquals("t2", sessionStore.load().token)
        // A call that left with t1 before the renewal comes back renewed again: it is dropped.
        respond(ACTIVE_SVIP, renewedToken = "t3")
        // The provider forces t1 onto the call, and because the stored token is already t2, the
        // renewal to t3 is dropped.
        WindowsSubscriptionApi(network { "t1" }).getSubscription()
        assertEquals("t2", sessionStore.load().token)
    }

    @Test
    fun `membership refresh resolves active, expired and none, and AUTH refreshes once then clears`() = runBlocking {
        sessionStore.save(WindowsSessionState(token = "t1", userId = "42", lastLoginAtMs = LOGIN_AT))
        val session = sessionStore.load()
        respond(ACTIVE_SVIP)
        assertIs<WindowsMembershipState.Active>(membership.refresh(session, WindowsMembershipRefreshReason.FOREGROUND).membership)
        respond("""{"has_active":false,"vip_expire_time":"2020-01-01T00:00:00Z"}""")
        // `has_active` false with an expiry time before `NOW` resolves to Expired.
        assertIs<WindowsMembershipState.Expired>(membership.refresh(session, WindowsMembershipRefreshReason.FOREGROUND).membership)
        respond("""{"has_active":false}""")
        val none = membership.refresh(session, WindowsMembershipRefreshReason.FOREGROUND)
        // With no expiry at all the state is None, saved as FRESH in the membership store.
        assertEquals(WindowsMembershipState.None, none.membership)
        assertEquals(WindowsMembershipSyncState.FRESH, none.syncState)
        assertEquals(WindowsMembershipState.None, membershipStore.load("42")?.state)

        // Queued order: 401 on the subscription call, a refresh returning t2, then 401 on the
        // retry. The session is cleared after that single refresh.
        server.enqueue(MockResponse().setResponseCode(401))
        respond(loginData("t2"))
        server.enqueue(MockResponse().setResponseCode(401))
        val cleared = membership.refresh(session, WindowsMembershipRefreshReason.FOREGROUND)
        assertEquals(WindowsMembershipState.Unknown, cleared.membership)
        // The first three requests belong to the earlier refreshes in this test, so they are
        // dropped.
        val requests = List(6) { server.takeRequest() }.drop(3)
        assertEquals(listOf("/api/v1/vip/subscription", "/auth/refresh", "/api/v1/vip/subscription"), requests.map { it.path })
        // The retry carried the refreshed token.
        assertEquals("Bearer t2", requests.last().getHeader("Authorization"))
        assertFalse(sessionStore.load().isLoggedIn)
        // Clearing the session also removes the cached membership for user 42.
        assertNull(membershipStore.load("42"))
    }

    @Test
    fun `a refresh cancelled during its request leaves nothing for the next refresh to join`() = runBlocking<Unit> {
        sessionStore.save(WindowsSessionState(token = "t1", userId = "42", lastLoginAtMs = LOGIN_AT))
        val session = sessionStore.load()
        // The 300 ms header delay keeps the request in flight long enough to cancel the refresh
        // during it.
        server.enqueue(MockResponse().setHeadersDelay(300, TimeUnit.MILLISECONDS).setBody("""{"code":200000,"data":{"has_active":false}}"""))
        val cancelled = launch(Dispatchers.Default) { membership.refresh(session, WindowsMembershipRefreshReason.FOREGROUND) }
        // Waiting for the request to reach the server ensures the cancel lands mid-request.
        server.takeRequest()
        cancelled.cancelAndJoin()
        respond(ACTIVE_SVIP)
        // The second refresh must make its own request and get Active, not the cancelled refresh's
        // result.
        assertIs<WindowsMembershipState.Active>(membership.refresh(session, WindowsMembershipRefreshReason.FOREGROUND).membership)
    }

    private companion object {
        /**
         * Fixed clock in epoch milliseconds. `ACTIVE_SVIP`'s expiry lies well after it, so it
         * resolves as active.
         */
        const val NOW = 1_800_000_000_000L
        const val LOGIN_AT = 1_000L
        const val ACTIVE_SVIP =
            """{"has_active":true,"subscription":{"plan_code":"svip_month","status":"active","type":"svip"},"svip_expire_time":"2099-01-01T00:00:00Z"}"""
    }
}
