/*
 * Turns a user's subscription response into a membership snapshot and rechecks cached snapshots
 * against the clock. resolve parses the expiry strings into epoch milliseconds and follows the
 * detail status rather than the hasActive flag to build an Active, Expired, None or Unknown state.
 * revalidateCached later turns an Active state whose expiry has passed into Expired. Anomalies go
 * to the injected diagnostics callback as a name plus string properties, and by default nothing
 * happens with them.
 */
package com.velvitix.windows.app.membership

import com.velvitix.windows.app.network.subscription.WindowsUserSubscription
import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import java.util.Locale

class WindowsMembershipResolver(
    private val diagnostics: (String, Map<String, String>) -> Unit = { _, _ -> },
) {
    fun resolve(
        userId: String,
        subscription: WindowsUserSubscription?,
        source: WindowsMembershipSource,
        nowMs: Long,
    ): WindowsMembershipSnapshot {
        val detail = subscription?.subscription
        val vipExpireAtMs = parseFirst(subscription?.vipExpireTime)
        val svipExpireAtMs = parseFirst(subscription?.svipExpireTime)
        // False when the detail or its status is null, so a missing detail always takes the
        // inactive path.
        val detailActive = detail?.status.equals("active", ignoreCase = true)
        // A disagreement is only reported; the detail status alone decides the state below.
        if (subscription != null && subscription.hasActive != detailActive) {
            report(
                name = "windows_membership_has_active_mismatch",
                "has_active" to subscription.hasActive.toString(),
                "detail_active" to detailActive.toString(),
            )
        }
        val state = if (detailActive && detail != null) {
            val tier = detail.type.toTier()
            if (tier == null) {
                report(
                    name = "windows_membership_unknown_active_tier",
                    "type_present" to detail.type.isNotBlank().toString(),
                )
                // An active subscription with an unrecognised type is not guessed at.
                WindowsMembershipState.Unknown
            } else {
                WindowsMembershipState.Active(
                    tier = tier,
                    planCode = detail.planCode.takeIf { it.isNotBlank() },
                    // Falls back to the general expiry when the tier-specific one is missing.
                    expireAtMs = when (tier) {
                        WindowsMembershipTier.VIP -> vipExpireAtMs
                        WindowsMembershipTier.SVIP -> svipExpireAtMs
                    } ?: parseFirst(subscription?.expireTime),
                    vipExpireAtMs = vipExpireAtMs,
                    svipExpireAtMs = svipExpireAtMs,
                )
            }
        } else {
            resolveInactive(subscription, vipExpireAtMs, svipExpireAtMs)
        }
        return WindowsMembershipSnapshot(userId, state, source, nowMs)
    }

    // Only Active states are re-evaluated; the source becomes CACHE, while refreshedAtMs keeps the
    // original resolution time.
    fun revalidateCached(snapshot: WindowsMembershipSnapshot, nowMs: Long): WindowsMembershipSnapshot {
        val state = when (val current = snapshot.state) {
            is WindowsMembershipState.Active -> {
                // Without an expiry, an Active state can't be checked against nowMs, so it is
                // downgraded to Unknown.
                val expire = current.expireAtMs ?: return snapshot.copy(
                    state = WindowsMembershipState.Unknown,
                    source = WindowsMembershipSource.CACHE,
                )
                // Expiry equal to nowMs already counts as expired.
                if (expire <= nowMs) {
                    WindowsMembershipState.Expired(current.tier, current.planCode, expire, current.vipExpireAtMs, current.svipExpireAtMs)
                } else {
                    current
                }
            }
            else -> current
        }
        return snapshot.copy(state = state, source = WindowsMembershipSource.CACHE)
    }

    // Inactive states are built only from the parsed expiries, so None means neither tier expiry
    // was usable.
    private fun resolveInactive(
        subscription: WindowsUserSubscription?,
        vipExpireAtMs: Long?,
        svipExpireAtMs: Long?,
    ): WindowsMembershipState {
        val planCode = subscription?.subscription?.planCode?.takeIf { it.isNotBlank() }
        // A known SVIP expiry takes precedence over a VIP one.
        return when {
            svipExpireAtMs != null -> WindowsMembershipState.Expired(WindowsMembershipTier.SVIP, planCode, svipExpireAtMs, vipExpireAtMs, svipExpireAtMs)
            // This branch is reached only when the SVIP expiry is null, hence null for the SVIP
            // field.
            vipExpireAtMs != null -> WindowsMembershipState.Expired(WindowsMembershipTier.VIP, planCode, vipExpireAtMs, vipExpireAtMs, null)
            else -> WindowsMembershipState.None
        }
    }

    // Blank or unparseable values are skipped, and the first that parses wins.
    private fun parseFirst(vararg values: String?): Long? =
        values.firstNotNullOfOrNull { value -> value?.takeIf { it.isNotBlank() }?.let(::parseTime) }

    // Tries an ISO instant first, then an ISO date-time with offset; the raw text never enters
    // diagnostics.
    private fun parseTime(value: String): Long? = try {
        Instant.parse(value).toEpochMilli()
    } catch (_: DateTimeParseException) {
        try { OffsetDateTime.parse(value).toInstant().toEpochMilli() } catch (_: DateTimeParseException) { report("windows_membership_invalid_expiry", "value_present" to "true"); null }
    }

    // Trimming and Locale.ROOT lowercasing make matching case-insensitive regardless of the device
    // locale.
    private fun String.toTier(): WindowsMembershipTier? = when (trim().lowercase(Locale.ROOT)) {
        "vip" -> WindowsMembershipTier.VIP
        "svip" -> WindowsMembershipTier.SVIP
        else -> null
    }

    private fun report(name: String, vararg properties: Pair<String, String>) {
        // A linked map keeps the properties in the order they were passed.
        diagnostics(name, linkedMapOf(*properties))
    }
}
