/*
 * Runs the session-token credential command (set, status and clear) through `runWindowsApp` with
 * standard input replaced by the given text. Both output callbacks append to one buffer, and each
 * run returns the exit code with the trimmed output. user.home and `System.in` are restored after
 * each test.
 */
package com.velvitix.windows.app.credential

import com.velvitix.windows.app.runWindowsApp
import java.io.ByteArrayInputStream
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

// The command through runWindowsApp over the Linux credential store stand-in, under a temporary
// user.home; the secret comes from standard input as without a console.
class WindowsCredentialCommandTest {
    /**
     * Captured at construction, before the test changes them.
     */
    private val userHome = System.getProperty("user.home")
    private val stdin = System.`in`

    @AfterTest
    fun restore() {
        System.setProperty("user.home", userHome)
        System.setIn(stdin)
    }

    private fun run(action: String, userId: String, input: String = ""): Pair<Int, String> {
        System.setIn(ByteArrayInputStream(input.toByteArray()))
        val output = StringBuilder()
        val code = runWindowsApp(
            arrayOf("--credential-session-token", action, "--user-id", userId),
            { output.appendLine(it) },
            { output.appendLine(it) },
        )
        return code to output.toString().trim()
    }

    @Test
    fun `set, status and clear keep the token in the store and never print it`() {
        System.setProperty("user.home", Files.createTempDirectory("credential-home").toString())
        // Whitespace-only input is rejected with exit code 2, and the status check that follows
        // shows nothing was stored.
        assertEquals(2 to "error: session token is empty", run("set", "u1", "  \n"))
        assertEquals(0 to "credential_session_token: missing user_id=u1", run("status", "u1"))

        assertEquals(0 to "credential_session_token: saved user_id=u1", run("set", "u1", "secret-token\n"))
        assertEquals(0 to "credential_session_token: present user_id=u1", run("status", "u1"))
        // Tokens are kept per user id, so u1's token is not visible for u2.
        assertEquals(0 to "credential_session_token: missing user_id=u2", run("status", "u2"))
        // Clearing a user with no token reports "missing" and still exits 0.
        assertEquals(0 to "credential_session_token: missing user_id=u2", run("clear", "u2"))

        assertEquals(0 to "credential_session_token: cleared user_id=u1", run("clear", "u1"))
        assertEquals(0 to "credential_session_token: missing user_id=u1", run("status", "u1"))
    }
}
