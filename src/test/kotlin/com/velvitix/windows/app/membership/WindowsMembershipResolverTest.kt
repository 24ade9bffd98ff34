/*
 * Checks WindowsMembershipResolver in two ways: resolve turns a WindowsUserSubscription into a
 * membership state, and revalidateCached rechecks a stored snapshot against the clock. The resolve
 * helper builds the subscription from a status, a type and optional expiry strings. It sets
 * hasActive only when the status is active and returns just the state, always against the one
 * fixed now.
 */
package com.velvitix.windows.app.membership

import com.velvitix.windows.app.network.subscription.WindowsSubscription
import com.velvitix.windows.app.network.subscription.WindowsUserSubscription
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals

class WindowsMembershipResolverTest {
    private val resolver = WindowsMembershipResolver()
    private val now = Instant.parse("2026-06-01T00:00:00Z").toEpochMilli()

    private fun resolve(status: String, type: String, vip: String? = null, svip: String? = null) = resolver.resolve(
        "u1",
        WindowsUserSubscription(hasActive = status == "active", subscription = WindowsSubscription("p", status, type), vipExpireTime = vip, svipExpireTime = svip),
        WindowsMembershipSource.REMOTE_REFRESH,
        now,
    ).state

    @Test
    fun `active only for an active vip or svip subscription`() {
        // An active SVIP subscription with an SVIP expiry one month after now resolves to Active,
        // with expireAtMs parsed from that string.
        val active = resolve("active", "SVIP", svip = "2026-07-01T00:00:00Z") as WindowsMembershipState.Active
        assertEquals(WindowsMembershipTier.SVIP, active.tier)
        assertEquals(Instant.parse("2026-07-01T00:00:00Z").toEpochMilli(), active.expireAtMs)
        // An active subscription of an unrecognised type resolves to Unknown rather than None.
        assertEquals(WindowsMembershipState.Unknown, resolve("active", "gold"))
        assertEquals(WindowsMembershipState.None, resolve("inactive", "vip"))
        // An inactive vip subscription whose VIP expiry lies before now, given with a +08:00
        // offset, resolves to Expired with tier VIP.
        assertEquals(WindowsMembershipTier.VIP, (resolve("inactive", "vip", vip = "2026-05-01T00:00:00+08:00") as WindowsMembershipState.Expired).tier)
    }

    @Test
    fun `cached active entries expire at their expiry or become unknown without one`() {
        // Resolving a null subscription only supplies a snapshot to copy.
        val snapshot = resolver.resolve("u1", null, WindowsMembershipSource.REMOTE_REFRESH, now)
        val atExpiry = snapshot.copy(state = WindowsMembershipState.Active(WindowsMembershipTier.VIP, null, now))
        // An expiry equal to now already counts as expired.
        assertEquals(WindowsMembershipState.Expired(WindowsMembershipTier.VIP, null, now), resolver.revalidateCached(atExpiry, now).state)
        val noExpiry = snapshot.copy(state = WindowsMembershipState.Active(WindowsMembershipTier.VIP, null, null))
        // A cached Active with no expiry becomes Unknown, and the result is marked as coming from
        // CACHE.
        assertEquals(WindowsMembershipState.Unknown, resolver.revalidateCached(noExpiry, now).state)
        assertEquals(WindowsMembershipSource.CACHE, resolver.revalidateCached(noExpiry, now).source)
    }
}
