/*
 * Runs runWindowsApp in-process, collecting its stdout and stderr lines, with user.home set to a
 * fresh temporary directory. The checks cover usage output, exit codes for bad arguments, redacted
 * failure messages, host status against a local backend, replay over a frames folder, and capture
 * commands against a real AWT window. After each test, user.home is restored and the base URL
 * property is cleared.
 */
package com.velvitix.windows.app

import com.velvitix.windows.app.settings.WindowsBuildEnvironment
import com.velvitix.windows.app.ui.controller.BackendStandIn
import java.awt.Frame
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** runWindowsApp with its default wiring, under a temporary user.home. */
class WindowsAppMainTest {
    /**
     * This initializer runs before the init block, so it saves the real home directory before it
     * is replaced.
     */
    private val userHome = System.getProperty("user.home")

    /**
     * JUnit makes a new instance for each test method, so each test gets its own empty home
     * directory.
     */
    init {
        System.setProperty("user.home", Files.createTempDirectory("app-home").toString())
    }

    @AfterTest
    fun restore() {
        System.setProperty("user.home", userHome)
        // Clearing the base URL keeps the value set by the host-status test from reaching later
        // tests.
        System.clearProperty(WindowsBuildEnvironment.BASE_URL_PROPERTY)
    }

    /**
     * Returns the exit code, trimmed stdout and trimmed stderr. A replay lambda returns Nothing,
     * so it must throw; it takes the place of the replay command.
     */
    private fun run(vararg args: String, replay: (suspend (File) -> Nothing)? = null): Triple<Int, String, String> {
        val out = StringBuilder()
        val err = StringBuilder()
        // The explicit Unit makes the lambda type (String) -> Unit, since appendLine returns the
        // builder.
        val stdout = { line: String -> out.appendLine(line); Unit }
        val stderr = { line: String -> err.appendLine(line); Unit }
        // replayCommand is passed only when a replay lambda is given, so otherwise the app keeps
        // its default.
        val code = if (replay == null) runWindowsApp(arrayOf(*args), stdout, stderr)
        else runWindowsApp(arrayOf(*args), stdout, stderr, replayCommand = replay)
        return Triple(code, out.toString().trim(), err.toString().trim())
    }

    @Test
    fun `help prints the usage, wrong arguments exit 2 and failures exit 1 redacted`() {
        val (help, usage) = run("--help")
        assertEquals(0, help)
        assertTrue(usage.startsWith("usage: windows-app [--replay-dir <directory>|--host-status [--refresh]|"), usage)
        // An unknown flag exits 2, prints nothing to stdout and writes one error line.
        assertEquals(Triple(2, "", "error: unknown command --bogus"), run("--bogus"))
        // Each of these fails parsing with exit 2: a missing value, an unknown option, an extra
        // argument, a blank window id, two window selectors, a zero frame count, and an option
        // that the show subcommand rejects.
        listOf(
            arrayOf("--replay-dir"),
            arrayOf("--host-status", "--force"),
            arrayOf("--list-capture-windows", "x"),
            arrayOf("--capture-window-smoke", "--window-id", " "),
            arrayOf("--live-recognition-smoke", "--first-capturable", "--window-id", "w1"),
            arrayOf("--live-recognition-smoke", "--first-capturable", "--frames", "0"),
            arrayOf("--credential-session-token", "show", "--user-id", "u1"),
        ).forEach { args -> assertEquals(2, run(*args).first, args.joinToString(" ")) }

        // The thrown message holds a bearer token and key=value pairs. The app exits 1 and masks
        // each value with ***, keeping only the labels.
        val (failed, _, message) = run("--replay-dir", "d") { error("Bearer abc token=t1 phone=13812345678 smsCode=1234") }
        assertEquals(1 to "error: replay failed: Bearer *** token=*** phone=*** smsCode=***", failed to message)
    }

    @Test
    fun `host status against the backend stand-in, replay over a frames folder`() {
        // BackendStandIn provides the base URL that the host status command is pointed at, and use
        // closes it before the replay check.
        BackendStandIn().use { backend ->
            System.setProperty(WindowsBuildEnvironment.BASE_URL_PROPERTY, backend.baseUrl)
            val (code, status) = run("--host-status", "--refresh")
            assertEquals(0, code)
            val lines = status.lines()
            assertEquals("windows_host_status", lines.first())
            // With no stored credentials, the status shows the configured base URL and a
            // logged_out session.
            assertTrue("base_url: ${backend.baseUrl}" in lines && "session: logged_out" in lines, status)
        }
        val frames = Files.createTempDirectory("frames").toFile()
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", File(frames, "f1.png"))
        // Replay of one blank PNG fails with exit 1 when the bundled encrypted model resource
        // cannot be found.
        val (replay, _, message) = run("--replay-dir", frames.path)
        assertEquals(1 to "error: replay failed: Bundled encrypted ONNX model resource missing: models/full-fallback.onnx.enc", replay to message)
    }

    @Test
    fun `capture commands list, capture and recognise an X window`() {
        // A real visible AWT window is needed, so this test depends on a display being present.
        val window = Frame("card table").apply { setBounds(0, 0, 320, 240); isVisible = true }
        try {
            // The pause gives the window time to appear before the capture commands list windows.
            Thread.sleep(500)
            val (listed, windows) = run("--list-capture-windows")
            assertEquals(0, listed)
            // Listing prints one line per window, starting with window_ref= and holding the title
            // followed by a space.
            assertTrue(windows.lines().any { it.startsWith("window_ref=") && "title=card table " in it }, windows)
            val (captured, smoke) = run("--capture-window-smoke", "--first-capturable")
            assertEquals(0, captured)
            assertTrue(smoke.startsWith("capture_smoke: captured width="), smoke)
            val (recognised, _, message) = run("--live-recognition-smoke", "--first-capturable", "--frames", "2")
            // Live recognition captures the window but stops at the same missing model resource as
            // replay.
            assertEquals(1 to "error: live recognition smoke failed: Bundled encrypted ONNX model resource missing: models/full-fallback.onnx.enc", recognised to message)
        } finally {
            // The window is disposed in finally, so it is removed even when an assertion fails.
            window.dispose()
        }
    }
}
