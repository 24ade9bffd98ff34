package com.velvitix.windows.app.customer

import java.awt.Desktop
import java.io.IOException
import java.net.URI

/**
 * Opens the link in the system browser; false where the desktop cannot browse or the browser
 * fails to start.
 */
object WindowsDesktopBrowserPort : WindowsBrowserPort {
    override fun open(uri: URI): Boolean {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) return false
        return try {
            Desktop.getDesktop().browse(uri)
            true
        } catch (_: IOException) {
            false
        }
    }
}
