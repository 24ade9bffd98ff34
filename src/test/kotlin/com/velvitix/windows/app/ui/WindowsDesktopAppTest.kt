/*
 * Runs the whole desktop UI against a BackendStandIn, with a fresh user.home and the base-URL
 * property pointing at the backend. Once the callback runs, it closes every displayable Compose
 * window, and the test passes if runWindowsDesktopUi returns; the 120-second timeout fails a hang.
 * Both properties are restored afterwards.
 */
package com.velvitix.windows.app.ui

import androidx.compose.ui.awt.ComposeWindow
import com.velvitix.windows.app.settings.WindowsBuildEnvironment
import com.velvitix.windows.app.ui.controller.BackendStandIn
import java.awt.EventQueue
import java.awt.Window
import java.awt.event.WindowEvent
import java.nio.file.Files
import kotlin.test.Test
import org.junit.jupiter.api.Timeout

class WindowsDesktopAppTest {
    @Test
    @Timeout(120)
    fun `closing the window returns from runWindowsDesktopUi so main's cleanup runs`() {
        // Saved so the finally block can put it back.
        val previousHome = System.getProperty("user.home")
        System.setProperty("user.home", Files.createTempDirectory("desktop-home").toString())
        BackendStandIn().use { backend ->
            System.setProperty(WindowsBuildEnvironment.BASE_URL_PROPERTY, backend.baseUrl)
            try {
                // Closed as a window manager closes it, once the window is ready; a process exit
                // here would end the test run instead of returning.
                runWindowsDesktopUi {
                    // Queued on the event thread, so the close is sent after the callback returns.
                    EventQueue.invokeLater {
                        Window.getWindows().filterIsInstance<ComposeWindow>().filter { it.isDisplayable }
                            .forEach { it.dispatchEvent(WindowEvent(it, WindowEvent.WINDOW_CLOSING)) }
                    }
                }
            } finally {
                System.setProperty("user.home", previousHome)
                System.clearProperty(WindowsBuildEnvironment.BASE_URL_PROPERTY)
            }
        }
    }
}
