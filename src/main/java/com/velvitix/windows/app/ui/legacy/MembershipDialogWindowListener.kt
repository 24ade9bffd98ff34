/*
 * Stops the given timer once the window it listens to is closed, so polling does not outlive it.
 */
package com.velvitix.windows.app.ui.legacy

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.Timer

private class MembershipDialogWindowListener(private val poll: Timer) : WindowAdapter() {
    override fun windowClosed(event: WindowEvent) {
        poll.stop()
    }
}
