/*
 * Ties the login dialog to the main window: the phone field gets focus on open, and closing stops
 * the countdown.
 */
package com.velvitix.windows.app.ui.legacy

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JTextField
import javax.swing.Timer

internal class LoginDialogWindowListener(
    private val phone: JTextField,
    private val countdown: Timer,
    private val window: WindowsLegacyDesktopWindow
) : WindowAdapter() {
    override fun windowOpened(event: WindowEvent) {
        phone.requestFocusInWindow()
    }

    override fun windowClosed(event: WindowEvent) {
        countdown.stop()
        // State is replaced before render so the window draws the updated state.
        window.state = window.controller.dismissDialog(window.state)
        window.render()
    }
}
