/*
 * Turns AWT window signals into callbacks: each focus gain calls onForeground, and a coroutine
 * polls network availability every five seconds, calling onNetworkRecovered whenever the tracker's
 * update returns true. Both effects restart when the window changes, and the focus listener is
 * removed on dispose.
 */
package com.velvitix.windows.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import java.awt.Window
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import java.net.NetworkInterface
import java.util.Collections
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private const val NETWORK_POLL_INTERVAL_MS = 5_000L

@Composable
fun WindowsDesktopLifecycleEffects(
    window: Window,
    networkAvailable: () -> Boolean = ::isWindowsNetworkAvailable,
    onForeground: () -> Unit,
    onNetworkRecovered: () -> Unit,
) {
    // The listener and polling loop outlive recompositions, so they read the latest lambdas
    // through state instead of restarting the effects.
    val currentOnForeground = rememberUpdatedState(onForeground)
    val currentOnNetworkRecovered = rememberUpdatedState(onNetworkRecovered)

    DisposableEffect(window) {
        val listener = object : WindowFocusListener {
            override fun windowGainedFocus(event: WindowEvent) {
                currentOnForeground.value()
            }

            override fun windowLostFocus(event: WindowEvent) = Unit
        }
        window.addWindowFocusListener(listener)
        onDispose { window.removeWindowFocusListener(listener) }
    }

    // Polls connectivity periodically and reports when the network comes back.
    LaunchedEffect(window, networkAvailable) {
        // The tracker is seeded with availability at launch, before the first delay.
        val tracker = WindowsNetworkRecoveryTracker(networkAvailable())
        while (isActive) {
            delay(NETWORK_POLL_INTERVAL_MS)
            if (tracker.update(networkAvailable())) {
                currentOnNetworkRecovered.value()
            }
        }
    }
}

/**
 * Any interface that is up and not loopback counts as connected; an exception while listing
 * interfaces reports no network.
 */
private fun isWindowsNetworkAvailable(): Boolean = try {
    Collections.list(NetworkInterface.getNetworkInterfaces())
        .any { networkInterface -> networkInterface.isUp && !networkInterface.isLoopback }
} catch (_: Exception) {
    false
}
