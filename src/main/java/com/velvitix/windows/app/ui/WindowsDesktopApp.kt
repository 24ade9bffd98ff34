/*
 * Boots the desktop Compose application. It loads local settings, resolves the environment and its
 * directories, and restores saved window bounds against the current screens' usable areas. It then
 * builds the analytics client and the UI controller and opens one window. Startup progress is
 * logged through WindowsStartupDiagnostics at fixed steps, up to the window being shown and first
 * drawn. Closing the window saves its floating bounds, then shuts down the controller and
 * analytics and leaves the application. Helpers build the mobile download link from the channel
 * setting and read each screen's work area.
 */
package com.velvitix.windows.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.velvitix.windows.app.WindowsStartupDiagnostics
import com.velvitix.windows.app.analytics.createWindowsSlsAnalytics
import com.velvitix.windows.app.diagnostics.WindowsCrashBootstrap
import com.velvitix.windows.app.payment.WindowsMembershipPaymentAdapter
import com.velvitix.windows.app.settings.WindowsAppDirectories
import com.velvitix.windows.app.settings.WindowsBuildEnvironment
import com.velvitix.windows.app.settings.WindowsEnvironmentPolicy
import com.velvitix.windows.app.settings.WindowsLocalSettingsStore
import com.velvitix.windows.app.ui.controller.WindowsDesktopUiController
import com.velvitix.windows.app.ui.theme.WindowsPokerTheme
import com.velvitix.windows.app.ui.window.WindowsScreenWorkArea
import com.velvitix.windows.app.ui.window.WindowsWindowBounds
import com.velvitix.windows.app.ui.window.WindowsWindowBoundsPolicy
import com.velvitix.windows.app.ui.window.WindowsWindowSettingsStore
import java.awt.GraphicsConfiguration
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val MOBILE_DOWNLOAD_BASE_URL = "https://www.mobile-download.example/"

/**
 * Accepts 1 to 61 characters: a lowercase letter or digit first, then up to 60 lowercase letters,
 * digits, underscores or hyphens.
 */
private val WINDOWS_CHANNEL_SUFFIX_PATTERN = Regex("[a-z0-9][a-z0-9_-]{0,60}")

@OptIn(ExperimentalComposeUiApi::class)
fun runWindowsDesktopApp(onWindowReady: () -> Unit = {}) {
    WindowsStartupDiagnostics.record("compose_bootstrap_started")
    val directories = WindowsAppDirectories.default()
    val localSettings = WindowsLocalSettingsStore(directories.root).load()
    // Local settings are read from the default root, but window settings below live under the root
    // chosen for the resolved environment.
    val environment = WindowsEnvironmentPolicy().resolve(localSettings)
    val safeDirectories = directories.forEnvironment(environment)
    val windowSettings = WindowsWindowSettingsStore(safeDirectories.root)
    // Saved bounds are passed together with the screens present at startup, and the policy decides
    // the final placement from both.
    val initialBounds = WindowsWindowBoundsPolicy().resolve(
        savedBounds = windowSettings.load(),
        workAreas = currentWorkAreas(),
    )
    WindowsStartupDiagnostics.record("compose_settings_ready")
    val analytics = createWindowsSlsAnalytics()
    WindowsStartupDiagnostics.record("compose_controller_creating")
    // The controller sends business events straight into analytics through the track reference,
    // which is why both exit paths call controller.shutdown before analytics.close.
    val controller = WindowsDesktopUiController(
        membershipPaymentPort = WindowsMembershipPaymentAdapter(analytics = analytics),
        luaBusinessEventSink = analytics::track,
    )
    WindowsStartupDiagnostics.record("compose_controller_ready")
    // Returns once the last window closes, so the caller's cleanup runs before the process ends.
    application(exitProcessOnExit = false) {
        // The resolved integer bounds are used directly as dp values for position and size.
        val state = rememberWindowState(
            position = WindowPosition(initialBounds.x.dp, initialBounds.y.dp),
            width = initialBounds.width.dp,
            height = initialBounds.height.dp,
        )
        Window(
            onCloseRequest = {
                if (state.placement == WindowPlacement.Floating) {
                    // Only an absolute, specified position is saved, and dp values are truncated
                    // to whole numbers, e.g. 120.7 dp becomes 120.
                    val position = state.position as? WindowPosition.Absolute
                    if (position != null && position.isSpecified) {
                        windowSettings.save(
                            WindowsWindowBounds(
                                x = position.x.value.toInt(),
                                y = position.y.value.toInt(),
                                width = state.size.width.value.toInt(),
                                height = state.size.height.value.toInt(),
                            ),
                        )
                    }
                }
                controller.shutdown()
                analytics.close()
                exitApplication()
            },
            state = state,
            title = WindowsBuildEnvironment.displayName,
            icon = painterResource("images/radius_logo.png"),
        ) {
            DisposableEffect(window) {
                WindowsStartupDiagnostics.record("compose_window_created")
                // Logs the render API again each time it changes, apart from the one-off startup
                // events.
                window.onRenderApiChanged {
                    WindowsStartupDiagnostics.record(
                        event = "compose_renderer_observed",
                        properties = mapOf("actual_render_api" to window.renderApi.name),
                    )
                }
                val windowListener = object : WindowAdapter() {
                    override fun windowOpened(event: WindowEvent) {
                        recordShown(window)
                    }
                }
                window.addWindowListener(windowListener)
                // If the window is already showing when this effect runs, the opened event may
                // have passed, so the shown event is recorded directly.
                if (window.isShowing) {
                    recordShown(window)
                }
                // Detaches the listener when the window leaves composition, so a disposed effect
                // stops recording.
                onDispose {
                    window.removeWindowListener(windowListener)
                }
            }
            // Keyed on Unit, so it runs once per composition of this window; the callback runs on
            // the IO dispatcher so it does not block the UI thread.
            LaunchedEffect(Unit) {
                withContext(Dispatchers.IO) {
                    onWindowReady()
                }
            }
            WindowsPokerTheme {
                // Kept across recompositions, so compareAndSet lets only the first drawn frame log
                // compose_first_draw.
                val firstDrawRecorded = remember { AtomicBoolean(false) }
                Box(
                    modifier = Modifier.fillMaxSize()
                        .drawWithContent {
                            drawContent()
                            if (firstDrawRecorded.compareAndSet(false, true)) {
                                WindowsStartupDiagnostics.record(
                                    event = "compose_first_draw",
                                    properties = mapOf("actual_render_api" to window.renderApi.name),
                                )
                            }
                        },
                ) {
                    // onRequestExit repeats the close teardown order: controller, then analytics,
                    // then exitApplication.
                    WindowsDesktopShell(
                        window = window,
                        controller = controller,
                        analytics = analytics,
                        mobileDownloadUrl = windowsMobileDownloadUrl(localSettings.channel),
                        onRequestExit = {
                            controller.shutdown()
                            analytics.close()
                            exitApplication()
                        },
                    )
                }
            }
        }
    }
}

/**
 * The channel must start with "pc_" and the rest must match the pattern. For example, " PC_Alpha "
 * becomes "pc_alpha", then "alpha", and yields the base link plus "?pkg_channel=pkg_alpha". A
 * channel "alpha" is unchanged by removePrefix, and "pc_" leaves an empty suffix, so both fall
 * back to the base link.
 */
fun windowsMobileDownloadUrl(channel: String): String {
    val suffix = channel.trim()
        .lowercase()
        .removePrefix("pc_")
        .takeIf { it != channel.trim().lowercase() && WINDOWS_CHANNEL_SUFFIX_PATTERN.matches(it) }
        ?: return MOBILE_DOWNLOAD_BASE_URL
    return "$MOBILE_DOWNLOAD_BASE_URL?pkg_channel=pkg_$suffix"
}

fun currentWorkAreas(): List<WindowsScreenWorkArea> {
    // Without a display there are no screens, so an empty list is handed to the bounds policy.
    if (GraphicsEnvironment.isHeadless()) return emptyList()
    val environment = GraphicsEnvironment.getLocalGraphicsEnvironment()
    val primary = environment.defaultScreenDevice
    // The primary screen is always first, followed by the others in device order with the primary
    // removed, so it is not listed twice.
    return (listOf(primary) + environment.screenDevices.filterNot { it == primary }).map { device ->
        device.defaultConfiguration.workArea()
    }
}

/**
 * Subtracts the screen insets from the screen bounds. For example, bounds 0,0 1920x1080 with a
 * 40-pixel bottom inset give 0,0 1920x1040. Width and height never drop below 1.
 */
private fun GraphicsConfiguration.workArea(): WindowsScreenWorkArea {
    val screenBounds = bounds
    val insets = Toolkit.getDefaultToolkit().getScreenInsets(this)
    return WindowsScreenWorkArea(
        x = screenBounds.x + insets.left,
        y = screenBounds.y + insets.top,
        width = (screenBounds.width - insets.left - insets.right).coerceAtLeast(1),
        height = (screenBounds.height - insets.top - insets.bottom).coerceAtLeast(1),
    )
}

/**
 * Marks the window as shown for the crash bootstrap, then logs the event with the render API in
 * use.
 */
private fun recordShown(window: ComposeWindow) {
    WindowsCrashBootstrap.markDesktopWindowShown()
    WindowsStartupDiagnostics.record(
        event = "compose_window_shown",
        properties = mapOf("actual_render_api" to window.renderApi.name),
    )
}
