/*
 * Collects session anomaly events from a flow and applies each one to the window on the Swing
 * event thread.
 */
package com.velvitix.windows.app.ui.legacy

import com.velvitix.windows.app.session.WindowsSessionAnomalyEvent
import javax.swing.SwingUtilities
import kotlinx.coroutines.flow.FlowCollector

internal class SessionAnomalyCollector(
    private val window: WindowsLegacyDesktopWindow,
) : FlowCollector<WindowsSessionAnomalyEvent> {
    override suspend fun emit(value: WindowsSessionAnomalyEvent) {
        // Swing components are touched only on the event thread; emit returns once this work is
        // queued, not after it runs.
        SwingUtilities.invokeLater {
            // The new state is stored first, so render and dialog handling run against the state
            // that already reflects this event.
            window.state = window.controller.handleSessionAnomaly(window.state, value)
            window.render()
            window.handleDesktopDialog()
        }
    }
}
