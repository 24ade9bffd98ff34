/*
 * Forwards a chosen window id unchanged to the window's capture-window selection, as a callable.
 */
package com.velvitix.windows.app.ui.legacy

private class CaptureWindowBrowserSelect(
    private val window: WindowsLegacyDesktopWindow,
) : (String) -> Unit {
    override fun invoke(windowId: String) {
        window.selectCaptureWindow(windowId)
    }
}
