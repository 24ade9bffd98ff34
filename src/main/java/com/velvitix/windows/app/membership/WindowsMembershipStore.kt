/*
 * Saves and loads per-user membership snapshots through a flat JSON form, StoredMembership. That
 * form turns the sealed state into a string tag plus optional tier and expiry fields. Every public
 * method runs under one lock shared by all instances, so in this process a load never overlaps
 * another store's write. Loading decodes the file and rebuilds the snapshot. It then passes the
 * snapshot and the current clock to the resolver, which decides what the cached state means now.
 */
package com.velvitix.windows.app.membership

import com.velvitix.windows.app.WindowsJson
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

/**
 * The last membership snapshot of each user, one JSON file per user under root/membership. A
 * loaded snapshot is revalidated against the clock, so an Active entry past its expiry comes back
 * Expired.
 */
class WindowsMembershipStore(
    private val root: Path,
    private val resolver: WindowsMembershipResolver,
    private val clockMs: () -> Long = { System.currentTimeMillis() },
) {
    /**
     * A missing or unreadable file gives null.
     */
    fun load(userId: String): WindowsMembershipSnapshot? = synchronized(LOCK) {
        // Both an I/O failure and malformed JSON are caught here and end the load with null.
        val stored = runCatching {
            Files.newBufferedReader(file(userId), StandardCharsets.UTF_8).use { reader ->
                WindowsJson.default.fromJson(reader, StoredMembership::class.java)
            }
        }.getOrNull() ?: return null
        // A file whose fields cannot be rebuilt into a snapshot is treated like a missing file.
        val snapshot = stored.toSnapshot() ?: return null
        // The clock is read inside the lock. An injected clockMs gives a repeatable result.
        resolver.revalidateCached(snapshot, clockMs())
    }

    fun save(snapshot: WindowsMembershipSnapshot) {
        synchronized(LOCK) {
            // Creates root/membership on first save. Unlike load, an I/O failure here propagates
            // to the caller.
            Files.createDirectories(file(snapshot.userId).parent)
            // The whole file is overwritten, so only the latest snapshot for each user is kept.
            Files.writeString(file(snapshot.userId), WindowsJson.default.toJson(StoredMembership.from(snapshot)), StandardCharsets.UTF_8)
        }
    }

    fun clear(userId: String) {
        // Clearing a user who has no file is not an error.
        synchronized(LOCK) { Files.deleteIfExists(file(userId)) }
    }

    // The user id becomes the file name as it stands. For example, user 42 maps to
    // root/membership/42.json.
    private fun file(userId: String): Path = root.resolve("membership").resolve("$userId.json")

    /**
     * The file form of a snapshot: state is one of ACTIVE, EXPIRED, NONE or UNKNOWN, with the
     * tier and times of Active and Expired beside it.
     */
    private data class StoredMembership(
        val userId: String = "",
        val state: String = "",
        val tier: String? = null,
        val planCode: String? = null,
        val expireAtMs: Long? = null,
        val vipExpireAtMs: Long? = null,
        val svipExpireAtMs: Long? = null,
        val source: String = "",
        val refreshedAtMs: Long = 0,
    ) {
        fun toSnapshot(): WindowsMembershipSnapshot? = runCatching {
            // A tier name that is not a WindowsMembershipTier constant makes valueOf throw.
            // runCatching turns that into a null snapshot.
            val tier = tier?.let(WindowsMembershipTier::valueOf)
            // ACTIVE needs a tier, and EXPIRED needs both a tier and expireAtMs. A missing one
            // fails the !! and gives null. Any other tag, UNKNOWN included, gives Unknown.
            val state = when (state) {
                "ACTIVE" -> WindowsMembershipState.Active(tier!!, planCode, expireAtMs, vipExpireAtMs, svipExpireAtMs)
                "EXPIRED" -> WindowsMembershipState.Expired(tier!!, planCode, expireAtMs!!, vipExpireAtMs, svipExpireAtMs)
                "NONE" -> WindowsMembershipState.None
                else -> WindowsMembershipState.Unknown
            }
            // A source name that is not a WindowsMembershipSource constant fails the whole
            // snapshot as well.
            WindowsMembershipSnapshot(userId, state, WindowsMembershipSource.valueOf(source), refreshedAtMs)
        }.getOrNull()

        companion object {
            fun from(snapshot: WindowsMembershipSnapshot): StoredMembership {
                // Fields common to every state are set once here, and each branch adds only its
                // own.
                val base = StoredMembership(
                    userId = snapshot.userId,
                    source = snapshot.source.name,
                    refreshedAtMs = snapshot.refreshedAtMs,
                )
                return when (val state = snapshot.state) {
                    is WindowsMembershipState.Active -> base.copy(
                        state = "ACTIVE", tier = state.tier.name, planCode = state.planCode, expireAtMs = state.expireAtMs,
                        vipExpireAtMs = state.vipExpireAtMs, svipExpireAtMs = state.svipExpireAtMs,
                    )
                    is WindowsMembershipState.Expired -> base.copy(
                        state = "EXPIRED", tier = state.tier.name, planCode = state.planCode, expireAtMs = state.expireAtMs,
                        vipExpireAtMs = state.vipExpireAtMs, svipExpireAtMs = state.svipExpireAtMs,
                    )
                    // None and Unknown store no tier or times, so those nullable fields stay null.
                    WindowsMembershipState.None -> base.copy(state = "NONE")
                    WindowsMembershipState.Unknown -> base.copy(state = "UNKNOWN")
                }
            }
        }
    }

    private companion object { val LOCK = Any() }
}
