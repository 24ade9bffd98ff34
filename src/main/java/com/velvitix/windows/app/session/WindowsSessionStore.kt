package com.velvitix.windows.app.session

import com.velvitix.windows.app.WindowsJson
import com.velvitix.windows.app.credential.WindowsCredentialStore
import com.velvitix.windows.app.credential.WindowsCredentialTargets
import com.velvitix.windows.app.settings.WindowsRuntimeEnvironment
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

/**
 * Keeps the signed-in session: its metadata as JSON under root, one file per environment, and the
 * token only in the credential store, under the account named in tokenCredentialAccount. The lock
 * is shared by every instance, so stores over the same root never interleave their writes.
 */
class WindowsSessionStore(
    private val root: Path,
    private val credentialStore: WindowsCredentialStore,
    environment: WindowsRuntimeEnvironment = WindowsRuntimeEnvironment.PRODUCTION,
) {
    private val file = root.resolve("session-${environment.wireValue}.json")

    /**
     * A missing or unreadable file gives a logged-out state; an account with nothing in the
     * credential store gives a null token.
     */
    fun load(): WindowsSessionState = synchronized(LOCK) {
        val metadata = readMetadata() ?: return WindowsSessionState()
        metadata.copy(token = metadata.tokenCredentialAccount?.let { credentialStore.read(WindowsCredentialTargets.SERVICE, it) })
    }

    fun save(state: WindowsSessionState) {
        synchronized(LOCK) {
            val previousAccount = readMetadata()?.tokenCredentialAccount
            val token = state.token?.takeIf { it.isNotBlank() }
            val account = state.userId?.takeIf { it.isNotBlank() && token != null }?.let(WindowsCredentialTargets::sessionTokenAccount)
            if (account != null && token != null) credentialStore.write(WindowsCredentialTargets.SERVICE, account, token)
            // A token left under another user's account would outlive its session.
            if (previousAccount != null && previousAccount != account) {
                credentialStore.delete(WindowsCredentialTargets.SERVICE, previousAccount)
            }
            Files.createDirectories(root)
            val metadata = state.copy(token = null, tokenCredentialAccount = account)
            Files.writeString(file, WindowsJson.default.toJson(metadata), StandardCharsets.UTF_8)
        }
    }

    fun clear() {
        synchronized(LOCK) {
            readMetadata()?.tokenCredentialAccount?.let { credentialStore.delete(WindowsCredentialTargets.SERVICE, it) }
            Files.deleteIfExists(file)
        }
    }

    /**
     * The same user from the same login is stored; a renewed token keeps the session current.
     */
    fun isCurrent(state: WindowsSessionState): Boolean = synchronized(LOCK) {
        val current = load()
        current.isLoggedIn && current.userId == state.userId && current.lastLoginAtMs == state.lastLoginAtMs
    }

    fun clearIfCurrent(state: WindowsSessionState): Boolean = synchronized(LOCK) {
        isCurrent(state).also { current -> if (current) clear() }
    }

    /**
     * Clears only while the stored token is still this one, and returns the cleared session; null
     * when another token or no session is stored.
     */
    fun clearIfToken(token: String): WindowsSessionState? = synchronized(LOCK) {
        val current = load()
        if (token.isBlank() || current.token != token) return null
        clear()
        current
    }

    /**
     * A renewal that arrives after a logout, a new login or another renewal is dropped.
     */
    fun replaceTokenIfCurrent(expectedToken: String, newToken: String) {
        synchronized(LOCK) {
            val current = load()
            if (current.isLoggedIn && current.token == expectedToken) save(current.copy(token = newToken))
        }
    }

    private fun readMetadata(): WindowsSessionState? = runCatching {
        Files.newBufferedReader(file, StandardCharsets.UTF_8).use { reader ->
            WindowsJson.default.fromJson(reader, WindowsSessionState::class.java)
        }
    }.getOrNull()

    private companion object { val LOCK = Any() }
}
