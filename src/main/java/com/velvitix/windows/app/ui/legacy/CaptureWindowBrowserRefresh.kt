/*
 * Wraps the window's capture-window refresh as a no-argument callable that only forwards.
 */
package com.velvitix.windows.app.ui.legacy

private class CaptureWindowBrowserRefresh(
    private val window: WindowsLegacyDesktopWindow,
) : () -> Unit {
    override fun invoke() {
        window.refreshCaptureWindowsForBrowser()
    }
}
